/*
 * Reports a JSONException as 400 Bad Request and shortens its message when it has a character
 * offset.
 */
package com.torrotix.ds.web.rest.mappers.json;

import static com.torrotix.air.i18n.TranslateUtil.i18n;

import com.torrotix.ds.web.util.UCDExceptionMapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONException;

@Provider
public class JSONExceptionMapper
    extends UCDExceptionMapper<JSONException> {

    @Override
    public Response generateResponse(JSONException e) {
        return createSimpleResponse(Response.Status.BAD_REQUEST, e);
    }

    /**
     * Returns true for every JSONException, whatever its content.
     */
    @Override
    protected boolean isOnlyMessageLogged(JSONException exception) {
        return true;
    }

    @Override
    protected String getMessage(JSONException exception) {
        String message = exception.getMessage();
        // A column of -1 means there is no offset, and the raw message is kept. Otherwise "X at 5
        // of {a" becomes the translation of "Invalid JSON: X at 5", and a message lacking " of "
        // is kept whole before wrapping.
        if (exception.getColumn() > -1) {
            message = StringUtils.substringBefore(exception.getMessage(),
                " of ");
            message = i18n("Invalid JSON: %s", message);
        }
        return message;
    }
}
