/*
 * Exposes REST endpoints for component process promotion requests: one lists the pending requests
 * the current user may approve, and two others approve or reject a single request by id. Both
 * factories come from FactoryLookup on every call rather than being held in fields. getBasicJSON
 * builds each promotion's JSON, pulling in its draft process through ComponentProcessResource and
 * its commit comment through the component process factory. Approval and rejection both load the
 * promotion with the for-update lookup and hand the state change to the domain object.
 */
package com.torrotix.ds.web.rest.task;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.task.domain.ComponentProcessPromotion;
import com.torrotix.ds.subsys.task.domain.ComponentProcessPromotionFactory;
import com.torrotix.ds.web.rest.config.ComponentProcessResource;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/processPromotion")
public class ComponentProcessPromotionResource extends AbstractResource<ComponentProcessPromotion> {

    @Context
    UriInfo uriInfo;

    /**
     * Builds the JSON for one promotion; the listing endpoint reaches it through the inherited
     * toJSON with BASIC output.
     */
    @Override
    protected JSONObject getBasicJSON(ComponentProcessPromotion target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("requestUser", target.getRequestUser().getDisplayName());
        result.put("dateRequested", target.getDateRequested());
        // The draft process is nested with both BASIC and LINKED output, so clients get the
        // process summary inside the promotion.
        result.put("draftProcess", ComponentProcessResource.getInstance().toJSON(
                target.getDraftComponentProcess(), JSONOutputType.BASIC, JSONOutputType.LINKED));
        // The comment is not stored on the promotion; it is the commit comment looked up for the
        // draft process.
        result.put("comment", getComponentProcessFactory().getCommitComment(target.getDraftComponentProcess()));

        // Approver, end date and result are written only for closed promotions, so open ones omit
        // these keys and getApprovalUser is never called on them.
        if (target.isClosed()) {
            result.put("approvalUser", target.getApprovalUser().getDisplayName());
            result.put("dateEnded", target.getDateEnded());
            result.put("result", target.getResult());
        }

        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("requested")
    /**
     * Get the list of requested process promotions the current user may approve
     */
    public JSONArray getRequestedProcessPromotions() throws Exception {
        JSONArray promotionsJSON = new JSONArray();
        List<ComponentProcessPromotion> promotions = getComponentProcessPromotionFactory().
                getRequestedProcessPromotions();

        for (ComponentProcessPromotion promotion : promotions) {
            // The factory returns every requested promotion; this filter keeps only those the
            // current user may approve, so an empty result can mean none exist or none are
            // approvable.
            if (promotion.hasApprovalPermission()) {
                promotionsJSON.put(toJSON(promotion, JSONOutputType.BASIC));
            }
        }

        return promotionsJSON;
    }

    @PUT
    @Path("{promotionId}/approve")
    public void approvePromotion(@PathParam("promotionId") UUID promotionId) {
        // Both approve and reject use the for-update lookup before changing state, and both return
        // no body.
        ComponentProcessPromotion promotion = getComponentProcessPromotionFactory()
                .getProcessPromotionForIdForUpdate(promotionId);
        promotion.approve();
    }

    @PUT
    @Path("{promotionId}/reject")
    public void rejectPromotion(@PathParam("promotionId") UUID promotionId) {
        ComponentProcessPromotion promotion = getComponentProcessPromotionFactory()
                .getProcessPromotionForIdForUpdate(promotionId);
        promotion.reject();

    }

    /**
     * Gets the component process factory.
     * @return the factory
     */
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    /**
     * Gets the component process promotion factory.
     * @return the factory
     */
    private ComponentProcessPromotionFactory getComponentProcessPromotionFactory() {
        return FactoryLookup.getComponentProcessPromotionFactory();
    }
}
