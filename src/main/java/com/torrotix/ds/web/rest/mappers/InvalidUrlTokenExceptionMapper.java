/*
 * Answers an invalid URL token with 400 Bad Request and a translated text naming the reason.
 */
package com.torrotix.ds.web.rest.mappers;

import static com.torrotix.air.i18n.TranslateUtil.i18n;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

import com.torrotix.ds.web.tasks.TaskResponseToken;
import com.torrotix.ds.web.util.UCDExceptionMapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Mapper for invalid url tokens
 *
 */
@Provider
public class InvalidUrlTokenExceptionMapper
    extends UCDExceptionMapper<TaskResponseToken.InvalidUrlTokenException> {

    @Override
    protected Response generateResponse(TaskResponseToken.InvalidUrlTokenException exception) {
        Response.ResponseBuilder response = Response.status(BAD_REQUEST);
        // The expired subtype is checked first because it is also an InvalidUrlTokenException. Any
        // other instance, including the base type itself, gets the generic invalid text.
        if (exception instanceof TaskResponseToken.ExpiredUrlTokenException) {
            response.entity(i18n("Token is expired."));
        }
        else {
            response.entity(i18n("Token is invalid."));
        }
        return response.build();
    }

}
