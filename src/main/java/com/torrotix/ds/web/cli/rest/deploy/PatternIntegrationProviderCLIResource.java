/*
 * Exposes CLI endpoints that create or delete blueprint designer integrations, checking submitted
 * JSON and then passing the work to PatternIntegrationProviderResource. The create path parses the
 * body, requires a name and landscaperUrl, and requires landscaperUser and landscaperPassword only
 * when useAdminCredentials is true. Valid input is forwarded as the submitted JSON text, and
 * invalid input raises a 400 error that carries the template. Deletion passes the query value
 * straight through.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.web.rest.integration.pattern.PatternIntegrationProviderResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/patternIntegrationProviderCLI")
@Summary("Resources for creating, editing, and deleting connections to the blueprint designer.")
public class PatternIntegrationProviderCLIResource {

   public static final JSONObject BLUEPRINT_DESIGNER_JSON_TEMPLATE;
   static {
      try {
         BLUEPRINT_DESIGNER_JSON_TEMPLATE = new JSONObject()
               .put("name", "Blueprint Designer name or ID")
               .put("description", "Description")
               .put("properties", new JSONObject()
                     .put("landscaperUrl", "URL of Landscaper server")
                     .put("useAdminCredentials", "Boolean value true/false")
                     .put("landscaperUser", "Landscaper username if useAdminCredentials is true")
                     .put("landscaperPassword", "Landscaper password if useAdminCredentials is true"));
      }
      catch (JSONException e) {
         // A JSONException here fails class initialization, so the class cannot load at all.
         throw new RuntimeException(e);
      }
   }

   /**
    * Returns a new instance on every call; the class keeps no instance state.
    */
   public static PatternIntegrationProviderCLIResource getInstance() {
      return new PatternIntegrationProviderCLIResource();
   }

   @PUT
   @Path("/createBlueprint")
   @Produces({MediaType.APPLICATION_JSON})
   @Summary("Create a blueprint designer integration from a JSON file")
   @Template(value="BLUEPRINT_DESIGNER_JSON_TEMPLATE")
   public JSONObject createBlueprintDesignerIntegration(String input) throws Exception {
      JSONObject submittedJson = new JSONObject(input);
      String name = null, url = null, username = null, password = null;
      boolean useAdmin = false, valid = false;

      name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
      // get throws JSONException when "properties" is missing, and the cast fails when it is not
      // an object, so such a body fails here and never reaches the 400 template message.
      JSONObject properties = (JSONObject) submittedJson.get("properties");
      // With an empty properties object, url stays null, so the check below rejects the request.
      if (properties.length() != 0) {
         url = JSONUtilities.getStringFromJsonObject(properties, "landscaperUrl");
         useAdmin = JSONUtilities.getBooleanFromJsonObject(properties, "useAdminCredentials");

         if (useAdmin) {
            username = JSONUtilities.getStringFromJsonObject(properties, "landscaperUser");
            password = JSONUtilities.getStringFromJsonObject(properties, "landscaperPassword");
         }
      }
      // Example: name "bp", a URL and useAdminCredentials false is valid; the same with
      // useAdminCredentials true but a blank landscaperPassword is invalid and reaches the 400
      // error.
      if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(url)) {
         if (useAdmin) {
            if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
               valid = true;
            }
         }
         else {
            valid = true;
         }
      }
      if (valid) {
         // Forwards the submitted JSON unchanged, including description and any extra keys; only
         // the checked fields were read here.
         return PatternIntegrationProviderResource.getInstance().saveIntegrationProvider(submittedJson.toString());
      }
      else {
         throw new TranslatableException("Use appropriate format: %s", BLUEPRINT_DESIGNER_JSON_TEMPLATE.toString()).setStatus(Response.Status.BAD_REQUEST.getStatusCode());
      }
   }

   @DELETE
   @Path("/deleteBlueprint")
   @Summary("Delete a blueprint designer integration")
   @Produces({MediaType.TEXT_PLAIN})
   public Response deleteBlueprintDesignerIntegration(
         @Required
         @Description("UUID or Name of the Blueprint Pattern Integration")
         @QueryParam("patternIntegration")
         String nameOrId
         ) throws JSONException {

      // The name or UUID is not resolved here; the lookup and the returned Response come from
      // PatternIntegrationProviderResource.
      return PatternIntegrationProviderResource.getInstance().deleteIntegrationProvider(nameOrId);
   }

}
