/*
 * Lists request audit entries as JSON for callers with the Manage Diagnostics permission. Basic
 * output holds the request's timing and URL fields plus the user in the default user JSON. The
 * listing enforces a ceiling of 500 rows per page before building a username-aware filter and
 * returning its page in the output types the request asked for.
 */
package com.torrotix.ds.web.rest.logs;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UsernameAwareTableFilter;
import com.torrotix.ds.subsys.audit.RequestAuditEntry;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.user.UserResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

@Path("/audit/request")
public class RequestAuditEntryResource extends AbstractResource<RequestAuditEntry> {
    private static final Logger log = Logger.getLogger(RequestAuditEntryResource.class);

    @Override
    protected JSONObject getBasicJSON(RequestAuditEntry target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("date", target.getDate());
        result.put("duration", target.getDuration());
        result.put("fullUrl", target.getFullUrl());
        result.put("method", target.getMethod());
        result.put("shortUrl", target.getShortUrl());
        SecurityUser user = target.getUser();
        if (user != null) {
            result.put("user", new UserResource().toJSON(user));

        }
        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRequestAuditEntries(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Manage Diagnostics");

        // Defaults to 500 when rowsPerPage is absent; a non-numeric value makes parseInt throw
        // NumberFormatException.
        Integer pageSizeRequested = 500;
        String pageSizeRequestedString = request.getParameter("rowsPerPage");
        if (pageSizeRequestedString != null) {
            pageSizeRequested = Integer.parseInt(pageSizeRequestedString);
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("getRequestAuditEntries: requested pageSizeRequested: %d", pageSizeRequested));
        }

        // Only the upper bound is checked: 500 passes, 501 is rejected, and zero or negative
        // values go on to the filter.
        if (pageSizeRequested > 500) {
            throw new TranslatableException("This endpoint is limited to 500 rows.  Ensure you are requesting an explicit rowsPerPage of 500 or less.  Please contact the system team if you require better access to audit request entries.");
        }

        DeployTableFilter<RequestAuditEntry> filter = new UsernameAwareTableFilter<>(uriInfo, request, RequestAuditEntry.class);

        // Unlike the audit log listing, the response is rendered in the output types the caller
        // requested rather than the resource's defaults.
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

}
