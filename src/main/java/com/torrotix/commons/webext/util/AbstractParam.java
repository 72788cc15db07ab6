/*
 * Wraps a raw string parameter from a JAX-RS request and converts it to a typed value through the
 * subclass's parse method on the first getValue call. A successful result is cached in value. A
 * failure is cached in error, so later calls rethrow the same WebApplicationException without
 * parsing again. onError turns a failure into a response, 403 for a SecurityException and 400
 * otherwise. parseByIdThenName and throwParamNotFoundException give subclasses a lookup by ID,
 * then by name, that ends in a 404 when both find nothing.
 */
package com.torrotix.commons.webext.util;

import com.torrotix.air.i18n.I18nMessage;

import java.util.UUID;
import java.util.function.Function;

import javax.persistence.PersistenceException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Extending classes override {@link #parse(String)}.
 */
public abstract class AbstractParam<V> {

    private static final Logger log = Logger.getLogger(AbstractParam.class);

    /**
     * These are the characters whose presence keeps a parameter out of the not-found message.
     */
    private static final char[] HTML_RESERVED_CHARS = "\"'&<>".toCharArray();

    static final int MAX_ID_LENGTH = 36;

    /**
     * This is null when the object was built from a ready value.
     */
    private final String originalParam;

    /**
     * Null means not yet parsed. A parse that returns null is not remembered, so parse runs again
     * on the next call.
     */
    private V value;

    /**
     * Set only after parsing failed with a WebApplicationException or an unexpected Throwable. A
     * PersistenceException is never stored here.
     */
    private WebApplicationException error;


    public AbstractParam(String originalParam) {
        this(originalParam, null);
    }

    public AbstractParam(V value) {
        this(null, value);
    }

    public AbstractParam(String originalParam, V value) {
        this.originalParam = originalParam;
        this.value = value;
    }

    public V getValue() {
        // A value passed to the constructor is returned directly and parse is never called.
        if (value == null) {
            if (error != null) {
                // Error was previously thrown; re-throw
                throw error;
            }
            // Not yet attempted to get value
            try {
                // The catch order matters. A PersistenceException is rethrown uncached and keeps
                // its own type, so a database failure can be retried by calling getValue again. A
                // WebApplicationException is stored and rethrown as it is. Any other Throwable is
                // wrapped with the response from onError and stored.
                value = parse(originalParam);
            }
            catch (PersistenceException e) {
                // Preserve database-related issues
                throw e;
            }
            catch (WebApplicationException e) {
                // Error already created at the point of throwing
                error = e;
                throw e;
            }
            catch (Throwable e) {
                // Unintended error; wrap to save from re-attempt
                throw error = new WebApplicationException(e.toString(), e,
                        onError(originalParam, e));
            }
        }
        return value;
    }

    public String getOriginalParam() {
        return originalParam;
    }

    @Override
    public String toString() {
        return getOriginalParam();
    }

    /**
     * Converts a String parameter into Object V.
     *
     * @param paramString the original parameter string; may be null.
     * @return The object V generated from the string
     * @throws Throwable If something goes awry; will use {@link #onError(String,Throwable)}
     * and throw a WebApplicationException result.
     */
    protected abstract V parse(String paramString) throws Throwable;

    /**
     * Creates a non-null Response in case the parsing of the param is not
     * successful.
     *
     * @param param The string input for a parameter.
     * @param e The error from the parsing.
     * @return The response describing the error; will be thrown as
     * a WebApplicationException.
     */
    protected Response onError(String param, Throwable e) {

        log.debug(e.getMessage(), e);
        // A SecurityException maps to 403. Everything else, including a NumberFormatException from
        // parse, maps to 400.
        if (e instanceof SecurityException) {
            return Response.status(Response.Status.FORBIDDEN)
                    .entity(getErrorMessage(param, e)).type(MediaType.TEXT_PLAIN_TYPE).build();
        }
        else {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(getErrorMessage(param, e)).type(MediaType.TEXT_PLAIN_TYPE).build();
        }
    }

    protected String getErrorMessage(String param, Throwable e) {
        // Example: param abc failing with the message bad gives "Invalid parameter: abc (bad)".
        // The raw parameter is echoed into the response body.
        return "Invalid parameter: " + param + " (" + e.getMessage() + ")";
    }

    protected UUID attemptUUIDConversion(String string) {
        return JSONUtilities.attemptUUIDConversion(string);
    }

    protected void throwParamNotFoundException(I18nMessage message, String param) {
        // Don't risk unnecessary escaping for HTML exploits by
        //  adding any text that would be returned to the client.
        String entity = message.getTranslatedMessage();
        // The body uses the translated text, while the exception's own message uses the
        // untranslated one. Param build-7 gives "<translated> - build-7". A param containing any
        // character from HTML_RESERVED_CHARS is left out of the body entirely.
        if ((param != null)
                && !StringUtils.containsAny(param, HTML_RESERVED_CHARS)) {
            // As long as it contains no HTML reserved characters,
            //  identify the parameter as well.
            entity += " - " + param;
        }

        Response response = Response.status(Response.Status.NOT_FOUND)
                .entity(entity).type(MediaType.TEXT_PLAIN_TYPE).build();
        throw new WebApplicationException(message.getMessage(), response);
    }

    protected <ID> V parseByIdThenName(Function<String,ID> conversion,
            Function<ID, V> getById, Function<String, V> getByName,
            I18nMessage errorMsg) {
        String input = getOriginalParam();
        // A null ID from the conversion skips the ID lookup, so only the name search runs.
        ID id = conversion.apply(input);

        V result = null;
        if (id != null) {
            // String IDs longer than MAX_ID_LENGTH (36) are never passed to getById. IDs of other
            // types always are.
            if (isAcceptableToDB2(id)) {
                try {
                    // An IllegalArgumentException from getById is swallowed so the name search
                    // still gets a chance.
                    result = getById.apply(id);
                }
                catch (IllegalArgumentException ignore) {
                    // Continue onward to attempt name search
                }
            }
        }
        // getByName may be null for types looked up only by ID. A null or empty input also skips
        // the name search.
        if ((result == null) && (getByName != null)) {
            if (StringUtils.isNotEmpty(input)) {
                result = getByName.apply(input);
            }
        }
        if (result == null) {
            // throwParamNotFoundException always throws, so the return below is reached only with
            // a non-null result.
            throwParamNotFoundException(errorMsg, input);
        }
        return result;
    }

    /**
     * @param id an ID, presumably from DB to check
     * @return true if it is acceptable to db2, false otherwise
     */
    private <ID> boolean isAcceptableToDB2(ID id) {
        return !(id instanceof String)
                || (((String)id).length() <= MAX_ID_LENGTH);
    }

    protected I18nMessage i18nMsg(String message, Object... arguments) {
        return new I18nMessage(message, arguments);
    }
}
