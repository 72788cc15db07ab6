/*
 * Base class for REST resources that turn domain objects of type T into Jettison JSON and wrap
 * them in JAX-RS responses. Formatter arguments are first normalised into an ordered set with ALL
 * expanded, and each formatter's JSON is merged into one object per target. EXPORT replaces
 * whatever was built before it instead of merging. The collection paths call bulkLoadPermissions
 * hooks before the per-object loop, so subclasses can fetch permissions once for a whole batch.
 * restoreToJSON checks JSONCache for each target and formatter pair and restores the target only
 * on a miss. The remaining helpers build import error payloads and apply an operation to many
 * items while tolerating SecurityException.
 */
package com.torrotix.commons.webext.util;

import com.torrotix.air.i18n.I18nException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.ds.web.util.TextareaWrappedException;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Converts beans to JSON.
 */
public abstract class AbstractResource<T> extends JSONUtilities {

    /**
     * Lets toResponse accept any supplier of a result list, such as the method reference
     * QueryResult::getResults.
     */
    public interface ResultsHolder<T> {
        List<T> getResults();
    }

    /**
     * @return the named JSON Array that contains the list of objects
     * @param targets The list of targets for which to retrieve JSON
     * @param formatters Helpers for JSON generation, described in {@link JSONOutputType}.
     * @throws Exception if the array composition fails
     */
    public JSONArray toJSON(Collection<T> targets, JSONOutputFormatter<?>... formatters)
            throws Exception {
        // Bulk load permissions over individually loading
        //  per object, potentially 1000s of queries for large data set.
        bulkLoadPermissionsBeforeToJSON(targets, formatters);

        // Each target goes through the single-object toJSON with the same formatters. The array
        // follows the collection's iteration order.
        JSONArray result = new JSONArray();
        for (T target : targets) {
            result.put(toJSON(target, formatters));
        }
        return result;
    }

    /**
     * Empty hook. Subclasses override it to load shared data for all targets in one pass before
     * toJSON visits each target.
     */
    protected void bulkLoadPermissionsBeforeToJSON(Collection<T> targets, JSONOutputFormatter<?>... types) {
        // Do nothing by default. This is to be overridden by extending classes.
    }

    /**
     * Convenience method delegates to {@link #toJSON(Collection,JSONOutputFormatter[])}
     * @param  targets an array rather than a collection.
     * @return the named JSON Array that contains the list of objects
     * @throws Exception if the array composition fails
     */
    public JSONArray toJSON(T[] targets, JSONOutputFormatter<?>... formatters) throws Exception {
        // Arrays.asList wraps the array without copying it, so this path is identical to the
        // collection overload.
        return toJSON(Arrays.asList(targets), formatters);
    }

    /**
     * <b>Converts the given object to JSON.</b>
     * <p>
     * This delegates to {@link #getBasicJSON(Object)} by default but may supplement what associated data is included in
     * a hierarchical manner. This delegation thus is logically roughly implemented as follows:<br/><br/>
     *
     * 0. if basic, {@link #getBasicJSON(Object)}<br/>
     * 1. if linked, this provides additional objects by links to them; {@link #getLinkedJSON(Object)}<br/>
     * 2. if security, this provides security information; {@link #getSecurityJSON(Object)}<br/>
     * 3. if extended, this provides more information than is standard; {@link #getExtendedJSON(Object)}<br/>
     * 4. if exported, includes only that necessary for exporting and importing the object
     *    ({@link #getExportJSON(Object)}<br/><br/>
     *
     * These possible routings are merged into the result JSON object to include all that is requested.
     * </p>
     *
     * @param  target the object from which to create JSON
     * @param  formatters Helpers for JSON generation, described in {@link JSONOutputType}.
     * @return the JSON object containing the object's data.
     * @throws Exception if the array composition fails
     */
    public JSONObject toJSON(T target, JSONOutputFormatter<?>... formatters) throws Exception {
        JSONObject result = null;

        // A null target gives a null result, not an empty object.
        if (target != null) {
            result = new JSONObject();

            // With no formatters the set holds only BASIC, so a bare toJSON(target) produces the
            // basic JSON.
            Set<JSONOutputFormatter<?>> formatterSet = extractFormatterSet(formatters);

            for (JSONOutputFormatter<?> formatter : formatterSet) {
                if (formatter == JSONOutputType.EXPORT) {
                    // EXPORT discards everything merged from earlier formatters, and later
                    // formatters merge on top of the export JSON. With EXPORT alone, the result is
                    // just getExportJSON.
                    result = getExportJSON(target);
                }
                else {
                    if (formatter instanceof JSONOutputType) {
                        // Built-in JSONOutputType constants receive this resource along with the
                        // target. Custom formatters, in the branch below, receive only the target.
                        JSONObject moreJson = ((JSONOutputType)formatter).getJSON(this, target);
                        result = mergeJsonObjects(result, moreJson);
                    }
                    else {
                        JSONObject moreJson = getJSON(formatter, target);
                        result = mergeJsonObjects(result, moreJson);
                    }
                }
            }
        }

        return result;
    }

    private JSONObject getJSON(JSONOutputFormatter<?> formatter, T target) throws Exception {
        // The unchecked cast assumes the formatter was written for T. A formatter for another type
        // fails only when it touches the target.
        return ((JSONOutputFormatter<T>)formatter).getJSON(target);
    }

    /**
     * <b>Convenience method for computing the response without necessarily processing separate permissions queries.</b>
     * <p>
     * This is recommended over creating the entity JSON first and
     * <pre>
     *   {@link #toResponse(String,Object)}
     * </pre>
     * as this method will only query permissions once.
     * </p><p>
     * By not composing the JSON from the {@link QueryResult}, permissions for all results can be loaded at one time
     * for efficiency.
     * </p>
     * @param result result holder to compute and describe
     * @param formatters Helpers for JSON generation, described in {@link JSONOutputType}.
     */
    public Response toResponse(
            QueryResult<T> result, JSONOutputFormatter<?>... formatters)
        throws Exception {
        // convenience
        return toResponse(result::getResults, result.getContentRangeString(),
                formatters);
    }

    /**
     * <b>Convenience method for computing the response without necessarily processing separate permissions queries.</b>
     * <p>
     * This is recommended over creating the entity JSON first and
     * <pre>
     *   {@link #toResponse(String,Object)}
     * </pre>
     * as this method will only query permissions once.
     * </p><p>
     * By not composing the JSON from the {@link ResultsHolder}, permissions for all results can be loaded at one
     * time for efficiency.
     * </p>
     * @param result result holder to compute and describe
     * @param contentRange the range (suitably formatted) of a query result, if the result is to be described within
     *   terms of a query result
     * @param formatters Helpers for JSON generation, described in {@link JSONOutputType}.
     */
    public Response toResponse(ResultsHolder<T> result, String contentRange,
            JSONOutputFormatter<?>... formatters) throws Exception {

        // The results are fetched once and handed to the response hook before conversion. toJSON
        // then also runs bulkLoadPermissionsBeforeToJSON on the same list, so a subclass can
        // receive both hooks for one batch.
        List<T> results = result.getResults();
        bulkLoadPermissionsBeforeToResponse(results, formatters);

        // contentRange, such as the one from QueryResult.getContentRangeString, becomes the
        // Content-Range header.
        return toResponse(contentRange, toJSON(results, formatters));
    }

    /**
     * Empty hook, run once per response on the full result list before any JSON is built.
     */
    protected void bulkLoadPermissionsBeforeToResponse(Collection<T> targets, JSONOutputFormatter<?>... types) {
        // Do nothing by default. This is to be overridden by extending classes.
    }

    /**
     * Provides a default means of constructing an OK response object with the given entity.
     *
     * @param contentRange optional content range to include as the Content-Range header
     * @param entity the entity for which to construct the response
     */
    public Response toResponse(String contentRange, Object entity) {
        // The status is always 200. Errors must be raised as exceptions, not through this method.
        Response.ResponseBuilder builder = Response.ok().entity(entity);

        // A null or empty range adds no Content-Range header.
        if (contentRange != null && !contentRange.isEmpty()) {
            builder.header("Content-Range", contentRange);
        }

        return builder.build();
    }

    /**
     * @param  target the object from which to create JSON
     * @return the object in some basic JSON representation; not null
     * @throws Exception if an error occurs reading or setting the values of the JSON
     */
    protected abstract JSONObject getBasicJSON(T target) throws Exception;

    /**
     * <b>This method should be overridden, as if the additional type is required, it follows that it is not included in
     * the basic type, but it is not necessary to create this data by default.</b>
     * @param  target the object from which to create JSON
     * @return content containing links to other, child items; default is to be overridden
     * @throws Exception if an error occurs reading or setting the values of the JSON
     */
    protected JSONObject getLinkedJSON(T target) throws Exception {
        // Each default returns a fresh empty object, so merging an unimplemented part into the
        // result adds nothing.
        return new JSONObject();
    }

    /**
     * <b>This method should be overridden, as if the additional type is required, it follows that it is not included in
     * the basic type, but it is not necessary to create this data by default.</b>
     * @param  target the object from which to create JSON
     * @return additional content not provided by {@link #getBasicJSON(Object)} or {@link #getLinkedJSON(Object)}
     *         (though it may contain the same keys, overridden); default is to be overridden
     * @throws Exception if an error occurs reading or setting the values of the JSON
     */
    protected JSONObject getExtendedJSON(T target) throws Exception {
       return new JSONObject();
    }

    /**
     * @param  target the object from which to create JSON
     * @return security data from the provided item; warning: this result includes no caching
     * @throws Exception if an error occurs reading or setting the values of the JSON
     */
    protected JSONObject getSecurityJSON(T target) throws Exception {
       return new JSONObject();
    }

    protected JSONObject getExportJSON(T target) throws Exception {
        return new JSONObject();
    }

    /**
     * Attempts to restore the target by its ID.
     *
     * @param targetId the target's ID in the type of this object resource
     * @return the object, if found
     * @throws UnsupportedOperationException if this was not implemented by an extending class.
     */
    public T restore(Object targetId) {
        // Because this default rejects every call, restoreToJSON(Object, ...) works only in
        // subclasses that override restore.
        throw new UnsupportedOperationException("Cannot restore from "
                + getClass().getName() + " by ID.");
    }

    /**
     * Attempts to restore the target of the given ID, the generic object,
     * then delegates to {@link #toJSON(Object, JSONOutputFormatter[])} to compose the JSON.
     *
     * To optimize caching, attempt to cache each type of JSON object separately,
     * only attempting to restore the target if a type missed cache.
     *
     * @param targetId the target's ID in the type of this object resource
     * @param formatters Helpers for JSON generation, described in {@link JSONOutputType}.
     * @throws Exception if the restore or get JSON procedures fail
     */
    public JSONObject restoreToJSON(Object targetId, JSONOutputFormatter<?>... formatters) throws Exception {
        // The method reference dispatches to the subclass's overridden restore.
        return restoreToJSON(targetId, this::restore, formatters);
    }

    /**
     * Attempts to restore the target of the given ID, an ID-like object,
     * then delegates to {@link #toJSON(Object, JSONOutputFormatter[])} to compose the JSON.
     *
     * @param targetId an ID-like object used to restore the target
     * @param formatters Helpers for JSON generation, described in {@link JSONOutputType}.
     * @throws Exception if the restore or get JSON procedures fail
     */
    protected <S> JSONObject restoreToJSON(S targetId, Function<? super S,T> restore,
            JSONOutputFormatter<?>... formatters) throws Exception {

        Set<JSONOutputFormatter<?>> formatterSet
            = extractFormatterSet(formatters);

        JSONCache cache = JSONCache.getInstance();
        JSONObject result = null;
        if (targetId != null) {
            result = new JSONObject();
            // lazy-load target to avoid re-querying when there is no need
            T target = null;

            for (JSONOutputFormatter<?> formatter : formatterSet) {
                // Try to retrieve the individual nuggets of JSON one-by-one
                String cacheId = targetId.toString() + "#" + formatter.getCacheId();
                JSONObject json = cache.get(cacheId);
                if (json == null) {
                    if (target == null) {
                        // Only restore the object on demand for cache misses,
                        //  which may happen for potentially some but not all JSON portions
                        target = restore.apply(targetId);
                    }

                    // Each part is built with a single formatter so it can be cached and reused on
                    // its own. The target is restored again only when a later call misses the
                    // cache.
                    json = toJSON(target, formatter);
                    cache.cache(cacheId, json);
                }

                result = mergeJsonObjects(result, json);
            }
        }

        return result;
    }

    /**
     * Extracts a formatter set from the provided formatters, expanding out any occurrence of ALL into
     * BASIC, LINKED, SECURITY and EXTENDED; with no formatters, the set holds only {@link JSONOutputType#BASIC}.
     * @param formatters the formatters included for use with additional JSON methods
     * @return the ordered set of formatters to apply
     */
    protected Set<JSONOutputFormatter<?>> extractFormatterSet(JSONOutputFormatter<?>... formatters) {
        // This ensures flattened permissions groups; otherwise cache could be sensitive to order of arguments
        //  which would create additional cache duplication as well as duplication in permissions changes.
        Set<JSONOutputFormatter<?>> formatterSet = new LinkedHashSet<>();

        // An empty varargs array means BASIC only.
        if (formatters.length == 0) {
            formatterSet.add(JSONOutputType.BASIC);
        }
        else {
            for (JSONOutputFormatter<?> formatter : formatters) {
                // ALL expands to BASIC, LINKED, SECURITY and EXTENDED, and never to EXPORT. The
                // LinkedHashSet drops duplicates and keeps first-seen order, so (LINKED, ALL)
                // becomes LINKED, BASIC, SECURITY, EXTENDED.
                if (formatter == JSONOutputType.ALL) {
                    formatterSet.add(JSONOutputType.BASIC);
                    formatterSet.add(JSONOutputType.LINKED);
                    formatterSet.add(JSONOutputType.SECURITY);
                    formatterSet.add(JSONOutputType.EXTENDED);
                }
                else {
                    formatterSet.add(formatter);
                }
            }
        }
        return formatterSet;
    }

    /**
     * Marks the result as failed with the exception's error message and wraps it in a
     * {@link TextareaWrappedException}, unless the exception already is one.
     * @throws Exception if the conversion of some JSON type seems to have failed
     */
    protected TextareaWrappedException createImportError(JSONObject result, Exception e)
        throws Exception {
        // An exception that is already wrapped comes back as it is, and result is left unmodified.
        if (e instanceof TextareaWrappedException) {
            return (TextareaWrappedException) e;
        }
        result.put("status", "failed");
        if (e.getMessage() == null) {
            // Example: a NullPointerException with no message records "An Exception occurred:
            // java.lang.NullPointerException", passed through TranslateUtil.i18n.
            result.put("error", TranslateUtil.i18n("An Exception occurred: %s", e.toString()));
        }
        else if (e instanceof I18nException) {
            // I18nException types contribute their translated text instead of the raw message.
            result.put("error", ((I18nException)e).getTranslatedMessage());
        }
        else {
            result.put("error", e.getMessage());
        }
        // The whole result JSON, including status and error, becomes the message of the returned
        // exception.
        return new TextareaWrappedException(result.toString(), e);
    }

    /**
     * Tries to perform an operation on every item in the Iterable,
     * continuing past any SecurityException. If the operation succeeded
     * for at least one item, or no SecurityException occurred, the method
     * returns normally; otherwise the first SecurityException is thrown.
     * Other exceptions are not caught.
     *
     * @param itr The objects to consume with the operation.
     * @param operation The operation to perform on the objects.
     * @throws SecurityException If no operation succeeded and a SecurityException was found.
     */
    protected <R> void tryAllWithSecurityException(
            Iterable<R> itr, Consumer<? super R> operation) {

        // Only the first SecurityException is kept, and later ones are dropped.
        SecurityException ex = null;
        // becomes false once any operation succeeds
        boolean shouldThrow = true;
        for (R o : itr) {
            try {
                operation.accept(o);
                // The flag is cleared after the first success. From then on, failures on other
                // items are never reported.
                shouldThrow = false;
            }
            catch (SecurityException e) {
                if (ex == null) {
                    ex = e;
                }
            }
        }

        // Example: with three items, where the first throws SecurityException and the second
        // succeeds, the method returns normally. If all three throw, the first exception is
        // rethrown. An empty iterable throws nothing.
        if (shouldThrow && ex != null) {
            throw ex;
        }
    }
}
