/*
 * Renders a TextareaWrappedException as a 400 HTML page whose only visible content is the message
 * inside a textarea. generateMessage first swaps the wrapped cause's text for a friendlier one: a
 * translated message for an I18nException, or "Invalid JSON: ..." for a JSONException that has a
 * character offset. The message is then XML-escaped and padded with HTML comments before being
 * returned.
 */
package com.torrotix.ds.web.rest.mappers;

import static com.torrotix.air.i18n.TranslateUtil.i18n;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static org.apache.commons.lang3.StringEscapeUtils.escapeXml11;

import com.torrotix.air.i18n.I18nException;
import com.torrotix.ds.web.util.TextareaWrappedException;
import com.torrotix.ds.web.util.UCDExceptionMapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONStringer;

@Provider
public class TextareaWrappedExceptionMapper
    extends UCDExceptionMapper<TextareaWrappedException> {

    /**
     * Only the text before the first occurrence of this separator in a JSONException message is
     * kept.
     */
    static final String JSON_EXCEPTION_MESSAGE_SEPARATOR = " of ";

    @Override
    protected Response generateResponse(TextareaWrappedException e) {
        String message = generateMessage(e);

        // Escaping stops characters such as < or & in the message from closing the textarea or
        // forming markup.
        message = escapeXml11(message);
        // Must send a response roughly 512 bytes or longer or IE will end up displaying its own
        // error page instead
        String responseText = "<html>" +
            "<!-- This is dummy text so we get past IE's default error pages for responses less than 512 bytes -->" +
            "<!-- This is dummy text so we get past IE's default error pages for responses less than 512 bytes -->" +
            "<!-- This is dummy text so we get past IE's default error pages for responses less than 512 bytes -->" +
            "<!-- This is dummy text so we get past IE's default error pages for responses less than 512 bytes -->" +
            "<!-- This is dummy text so we get past IE's default error pages for responses less than 512 bytes -->" +
            "<!-- This is dummy text so we get past IE's default error pages for responses less than 512 bytes -->" +
            "<body><textarea>" +
            message +
            "</textarea></body></html>";
        return Response.status(BAD_REQUEST).entity(responseText).build();
    }

    String generateMessage(TextareaWrappedException e) {
        String message = e.getMessage();

        Throwable cause = e.getCause();
        // Without a cause, the exception's own message is returned untouched.
        if (cause == null) {
            return message;
        }
        String causeMessage  = cause.getMessage();

        if (cause instanceof I18nException) {
            I18nException translatableException = (I18nException)cause;
            // Every occurrence of the untranslated cause text inside the outer message is replaced
            // with the translated one.
            message = message.replace(causeMessage, translatableException.getTranslatedMessage());
        }
        else if (cause instanceof JSONException) {
            JSONException jsonException = (JSONException)cause;
            int strip = StringUtils.indexOf(causeMessage, JSON_EXCEPTION_MESSAGE_SEPARATOR);
            if (jsonException.getColumn() > -1 && strip >= 0) {
                // If the JSONException doesn't have NO_CHARACTER_OFFSET (-1) and the cause message
                // contains the message separator
                String messagePrefix = causeMessage.substring(0, strip);
                // For a cause message "X at 5 of {a", messagePrefix is "X at 5" and newMessage is
                // the translation of "Invalid JSON: X at 5".
                try {
                    String newMessage = i18n("Invalid JSON: %s", messagePrefix);

                    String causeMessageJson = jsonStringBody(causeMessage);
                    // The outer message may hold the cause text inside a JSON string, where quotes
                    // and backslashes are escaped. The escaped form is therefore looked for first
                    // and replaced by the equally escaped new text.
                    if (message.contains(causeMessageJson)) {
                        String newMessageJson = jsonStringBody(newMessage);
                        message = replaceFirst(message, causeMessageJson, newMessageJson);
                    }
                    else if (message.contains(causeMessage)){
                        // else assume causeMessage isn't json and is just a simple message
                        message = replaceFirst(message, causeMessage, newMessage);
                    }
                } catch (JSONException e1) {
                    // We tried, but can't do anything useful
                    getLog().debug(e1, e1);
                }
            }
        }
        return message;
    }

    /**
     * Replaces only the first occurrence, unlike the I18nException branch.
     */
    private String replaceFirst(String text, String substr, String replacement){
        return StringUtils.replace(text,substr,replacement,1);
    }

    String jsonStringBody(String value) throws JSONException{
        // Serialising a one-element array gives ["..."], and stripping two chars at each end
        // leaves just the escaped body, so a"b comes out as a\"b.
        String result = new JSONStringer().array().value(value).endArray().toString();
        result = result.substring(2,result.length()-2);
        return result;
    }

}
