/*
 * Base for responses to agent bulk requests. The three constructors cover a result entity, no
 * entity and an error. getAgentOriginalParam echoes the agent as the request received it, and it
 * reads from the request, so it is present even on error responses.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import javax.ws.rs.WebApplicationException;

abstract class AgentBulkResponse<
        ENTITY,
        REQUEST extends AgentBulkRequest<ENTITY, REQUEST, RESPONSE>,
        RESPONSE extends AgentBulkResponse<ENTITY, REQUEST, RESPONSE>>
                extends BulkResponse<ENTITY, REQUEST, RESPONSE> {

    protected AgentBulkResponse(REQUEST request, ENTITY entity) {
        super(request, entity);
    }

    protected AgentBulkResponse(REQUEST request) {
        super(request);
    }

    protected AgentBulkResponse(REQUEST request, WebApplicationException error) {
        super(request, error);
    }

    public String getAgentOriginalParam() {
        return getRequest().getAgentOriginalParam();
    }
}
