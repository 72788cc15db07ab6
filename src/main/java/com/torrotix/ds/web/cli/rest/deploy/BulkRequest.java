/*
 * Base class for one operation on one entity that can run alone or inside a batch, turning
 * failures into error responses instead of thrown exceptions. A request goes through
 * checkRequirements, which runs the subclass check once and records any WebApplicationException as
 * its error. It then goes through execute, which either returns the error response or builds the
 * entity and wraps it in a success response. The self-referencing type parameters let REQUEST and
 * RESPONSE name each other's concrete types. Subclasses supply the entity and the two response
 * builders, and they use the exception helpers to report failures.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

import javax.ws.rs.WebApplicationException;

/**
 * Represents a single operation, to operate on a single entity.
 *
 * <p>
 * This class works in concert with ResponseFactory to enable a consistent approach
 * for creating single and bulk operations, for a single entity.
 * </p>
 *
 * <p>
 * The idea is that:
 * </p>
 * <ul>
 * <li>a BulkRequest is defined.
 * <li>a single-operation endpoint is implemented that
 *     uses ResponseFactory to create the response.
 * <li>a bulk operation implemented to take multiple BulkRequest objects
 *     and return a BulkResponse, again created with ResponseFactory.
 * </ul>
 *
 */
abstract class BulkRequest<ENTITY, REQUEST extends BulkRequest<ENTITY, REQUEST, RESPONSE>, RESPONSE extends BulkResponse<ENTITY, REQUEST, RESPONSE>>
{
    /**
     * Builds the HTTP exceptions returned by the helper methods; it is required to be non-null at
     * construction.
     */
    private final ResponseFactory responseFactory;
    /**
     * Null until a check or createEntity fails; execute reads it to choose between the error
     * response and the success response.
     */
    private WebApplicationException error;
    /**
     * Makes checkRequirements run at most once per instance, so a batch can check every request up
     * front and execute can call it again at no cost.
     */
    private boolean requirementsChecked;

    /**
     * Construct the BulkRequest, with a ResponseFactory to be used.
     *
     * @param responseFactory Used to construct appropriate HTTP responses.
     */
    BulkRequest(ResponseFactory responseFactory) {
        this.responseFactory = requireNonNull(responseFactory);
    }

    /**
     * Check any requirements for the operation specified by this request.
     *
     * <p>
     * Following this call, getError() must return useful detail
     * for why the request would fail if execute() was called.
     * </p>
     *
     * <p>
     * If the request will succeed, and requires database resources,
     * this call should also load them when possible and cache them.
     * </p>
     */
    public void checkRequirements() {

        if (requirementsChecked) {
            return;
        }
        // The flag is set before the check runs; an exception other than WebApplicationException
        // is not caught and propagates, yet the request still counts as checked, and a later call
        // will not retry.
        requirementsChecked = true;

        try {
            doCheckRequirements();
        }
        catch (WebApplicationException e) {
            setError(e);
        }
    }

    /**
     * Executes the request.
     *
     * @return A BulkResponse that includes both the entity and status of the operation.
     */
    public RESPONSE execute() {

        // Does nothing when BulkRequestFactory.executeAll has already checked this request; it
        // covers callers that go straight to execute.
        checkRequirements();

        if (getError() != null) {
            return createErrorResponse();
        }

        try {
            // createEntity can still throw WebApplicationException after a passing check; that
            // failure is recorded the same way and also ends in createErrorResponse.
            return createSuccessResponse(createEntity());
        }
        catch (WebApplicationException e) {
            setError(e);
            return createErrorResponse();
        }
    }


    /**
     * Create a response entity for a successful operation.
     * @param entity The entity being created.
     */
    protected abstract RESPONSE createSuccessResponse(ENTITY entity);

    /**
     * Create an appropriate error response.
     * The behavior will not be defined if getError
     * returns null.
     */
    protected abstract RESPONSE createErrorResponse();

    /**
     * Performs the operation itself; execute calls it only when no error has been recorded.
     */
    protected abstract ENTITY createEntity();

   /**
    * Implement this method to check any business logic that can
    * result in execute throwing an exception.
    *
    * Throw a WebApplicationException to describe the error; it is
    * recorded and returned by getError(). Useful error information should
    * be provided such that if a client were to just get an error code,
    * a user could still understand why with enough context.
    *
    * If throwing an exception, use the helper methods
    * createBadRequestException and createForbiddenException.
    *
    * It is generally a good idea to check that non-null parameters or objects have been set.
    */
    protected void doCheckRequirements() {
        // Nothing to check.
    }

    protected WebApplicationException createBadRequestException(String message, Object... args) {
        // The message is a String.format pattern, so a literal percent sign must be written as %%;
        // for example "Entity %s not found" with the argument a1 gives "Entity a1 not found".
        String fmt = format(message, args);
        // This overload attaches no cause.
        return responseFactory.createBadRequestException(fmt, null);
    }

    protected WebApplicationException createBadRequestException(Throwable baseException, String message, Object... args) {
        String fmt = format(message, args);
        return responseFactory.createBadRequestException(fmt, baseException);
    }

    protected WebApplicationException createForbiddenException(Throwable baseException, String message, Object... args) {
        String fmt = format(message, args);
        return responseFactory.createForbiddenException(fmt, baseException);
    }

    protected WebApplicationException getError() {
        return error;
    }

    /**
     * Overwrites any earlier error; checkRequirements and execute call it on failure.
     */
    protected void setError(WebApplicationException error) {
        this.error = error;
    }
}
