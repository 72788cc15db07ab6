/*
 * Serves automation plugin commands as JSON: single commands by id or by plugin name, version and
 * command name, a filtered list, and a folder tree for choosing steps. Basic JSON holds a
 * command's identity and embeds its plugin's JSON, built through AutomationPluginResource.
 * Extended JSON lists each property definition of the command's property sheet, including its
 * allowed values. The list and tree views only consider the newest non-ghosted version of each
 * plugin. The tree groups commands into folders taken from the plugin tag and the command sub-tag,
 * using a path-to-children map. That map is then turned into nested JSON recursively.
 */
package com.torrotix.ds.web.rest.plugin;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

@Path("/plugin/command")
public class CommandResource
    extends AbstractResource<Command> {

    /**
     * Creates a new instance on every call rather than sharing one; AutomationPluginResource uses
     * it only to convert commands to a Response.
     */
    public static CommandResource getInstance() {
        return new CommandResource();
    }


    @Override
    protected JSONObject getBasicJSON(Command command) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", command.getId());
        result.put("name", command.getName());
        result.put("description", command.getDescription());
        // The plugin is serialized through a new AutomationPluginResource, so the command JSON
        // carries the same plugin fields as the plugin endpoints.
        result.put("plugin", new AutomationPluginResource().toJSON(command.getPlugin()));
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(Command command)
        throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray propertiesJsonArray = new JSONArray();

        // Get the top-level PropSheetDef for this command
        PropSheetDef group = command.getPropSheetDef();

        // for each PropDef, create and populate JSON object
        for (PropDef propDef : group.getPropDefList()) {
            // Each property definition becomes one object whose value field is the definition's
            // default value, not a value set on any process step.
            JSONObject propertyJsonObject = new JSONObject();
            propertyJsonObject.put("name", propDef.getName());
            propertyJsonObject.put("label", propDef.getLabel());
            propertyJsonObject.put("type", propDef.getType());
            propertyJsonObject.put("value", propDef.getDefaultValue());
            propertyJsonObject.put("required", propDef.isRequired());
            propertyJsonObject.put("description", propDef.getDescription());
            propertyJsonObject.put("hidden", propDef.isHidden());

            // store allowed values
            JSONArray allowedValuesJsonArray = new JSONArray();
            // allowedValues is always present: empty for types without allowed values, and
            // otherwise one label and value pair per allowed value, kept in definition order.
            if (propDef.getType().hasAllowedValues()) {
                for (PropDefAllowedValue value : propDef.getAllowedValues()) {
                    JSONObject allowedValueJsonObject = new JSONObject();
                    allowedValueJsonObject.put("label", value.getLabel());
                    allowedValueJsonObject.put("value", value.getValue());

                    allowedValuesJsonArray.put(allowedValueJsonObject);
                }
            }
            propertyJsonObject.put("allowedValues", allowedValuesJsonArray);

            // store this new JSON property object
            propertiesJsonArray.put(propertyJsonObject);
        }
        result.put("properties", propertiesJsonArray);

        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPluginCommands(@Context HttpServletRequest request,
                                      @Context UriInfo uriInfo) throws Exception {
        DeployTableFilter<Command> filter = new DeployTableFilter<Command>(uriInfo, request, Command.class);
        Criteria criteria = filter.createCriteria();
        // The alias lets the correlated subquery below refer to the command's plugin as
        // automationPlugin.
        criteria.createAlias("automationPlugin", "automationPlugin");
        
        // The subquery finds the highest pluginVersion among non-ghosted versions (ghostedDate 0)
        // sharing the command's pluginId. For example, with versions 3, 4 and 5 where 5 is
        // ghosted, the maximum is 4, so only version 4's commands are listed.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(AutomationPlugin.class, "plugin");
        detachedCriteria.setProjection(Projections.max("pluginVersion"));
        detachedCriteria.add(Restrictions.eqProperty("automationPlugin.pluginId","plugin.pluginId"));
        detachedCriteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Subqueries.propertyIn("automationPlugin.pluginVersion", detachedCriteria));
        return toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getPluginCommand(@PathParam("id") UUID id) throws Exception {
        Command command = getAutomationPluginFactory().getCommandForId(id);
        // Returns both basic and extended JSON, so the response includes the property definitions.
        return toJSON(command, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    @GET
    @Path("/commandByName/{pluginName}/{pluginVersion}/{commandName}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getPluginCommandByName(@PathParam("pluginName") String pluginName,
                                             @PathParam("pluginVersion") Long pluginVersion,
                                             @PathParam("commandName") String commandName) throws Exception {
        // Looks up an exact plugin version by name and version number, then the command within
        // that version by name.
        AutomationPlugin plugin = getAutomationPluginFactory().getPluginVersionForName(pluginName, pluginVersion);
        Command command = plugin.getCommandByName(commandName);
        return toJSON(command, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    @GET
    @Path("/tree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getPluginCommandTree() throws Exception {
        // Maps each folder path to its children: JSONObject entries are command leaves and String
        // entries are child folder paths. The root "/" is seeded so top-level folders always have
        // a parent to attach to.
        HashMap<String, ArrayList<Object>> tagsToChildren = new HashMap<String, ArrayList<Object>>();
        tagsToChildren.put("/", new ArrayList<Object>());

        List<Command> commands = getAutomationPluginFactory().getLatestPluginCommands();
        for (Command command : commands) {
            // leaf node entry
            JSONObject commandJsonObject = toJSON(command);
            // A leaf's path is the command id, which keeps it distinct from folder paths built
            // from tags.
            commandJsonObject.put("path",command.getId().toString());

            String tag = command.getPlugin().getTag();
            String subTag = command.getSubTag();

            List<String> tagPartList = new ArrayList<String>();
            // The folder chain is the plugin tag split on "/", with the command's sub-tag appended
            // as the deepest folder when present.
            Collections.addAll(tagPartList, tag.split("/"));
            if (subTag != null) {
                tagPartList.add(subTag);
            }
            String[] tagParts = tagPartList.toArray(new String[0]);
            //Create all the subfolders for this leaf node
            String cumulativeTag = "/";
            for (int i = 0; i < tagParts.length; i++) {
                String tagPart = tagParts[i];

                //create the tag view node for this plugin tag
                String parentTag = cumulativeTag;
                // No separator is added after the bare root, so the paths come out as "/A" and
                // then "/A/B", never "//A". For tag "Scripting/Shell" and sub-tag "Unix", the
                // paths are "/Scripting", "/Scripting/Shell" and "/Scripting/Shell/Unix".
                if (cumulativeTag.length() > 1) {
                    cumulativeTag += "/";
                }
                cumulativeTag += tagPart;

                ArrayList<Object> tagContents = tagsToChildren.get(cumulativeTag);
                if (tagContents == null) {
                    tagContents = new ArrayList<Object>();
                    tagsToChildren.put(cumulativeTag, tagContents);
                }

                //point to the leaf if we're at the last folder.
                if (tagParts.length == i + 1) {
                    tagContents.add(commandJsonObject);
                }

                //add child tag to this tag, unless there's no parent tag
                ArrayList<Object> parentChildren = tagsToChildren.get(parentTag);
                if (parentChildren != null) {
                    // The contains check keeps a folder from being listed twice under its parent
                    // when several commands share it.
                    if (!parentChildren.contains(cumulativeTag)) {
                        parentChildren.add(cumulativeTag);
                    }
                }
            }
        }

        // The client receives the root's children array rather than the root folder itself.
        JSONObject rootObject = createStepTypeStepTreeNode(tagsToChildren,"/");
        return JSONUtilities.getJsonArrayFromJsonObject(rootObject, "children");
    }

    /* Recursive function that will create a properly
     * formatted JSON Object for a new folder element.
     */
    private JSONObject createStepTypeStepTreeNode(HashMap<String, ArrayList<Object>> tagsToChildren,
                                                  String searchBase)
        throws JSONException {

        JSONObject result = new JSONObject();
        // The folder name is the last path segment, for example "Shell" for "/Scripting/Shell";
        // the root's name is empty.
        result.put("name", searchBase.substring(searchBase.lastIndexOf("/") + 1));
        result.put("type", "folder");
        result.put("path", searchBase);
        List<JSONObject> childList = new ArrayList<JSONObject>();

        // Every path reached here was added to the map while the tree was built, either the seeded
        // root or a folder created for some command.
        ArrayList<Object> rootChildren = tagsToChildren.get(searchBase);
        for (Object child : rootChildren) {
            if (child instanceof JSONObject) {
                //its a child, just add it
                childList.add((JSONObject)child);
            }
            else if (child instanceof String) {
                //its a tag, we need to recurse and create the folder and its contents
                childList.add(createStepTypeStepTreeNode(tagsToChildren,(String)child));
            }
        }
        // Folders and commands are sorted together by name at each level, whatever order the
        // commands came in.
        Collections.sort(childList, new JSONUtilities.JSONObjectStringComparator("name"));
        JSONArray children = new JSONArray();
        for (JSONObject child : childList) {
            children.put(child);
        }
        result.put("children", children);

        return result;
    }


    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
}
