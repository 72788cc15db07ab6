/*
 * Provides the shared REST operations for a kind of plugin: list the latest versions, fetch one,
 * upload a zip, delete, and produce basic JSON. A subclass names the plugin and parameter types
 * and supplies the loader and factory through the two abstract hooks. An upload is streamed to a
 * temporary zip and every entry name is checked. The staged file is then handed to the overridable
 * loadPlugin(File), and the temporary file is deleted whether or not loading succeeds. The HTML
 * upload variant wraps the JSON status in a textarea element. Its errors are thrown as the
 * exception built by createImportError.
 */
package com.torrotix.ds.web.rest.plugin;

import com.torrotix.commons.util.Paths;
import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.Plugin;
import com.torrotix.ds.plugin.PluginFactory;
import com.torrotix.ds.plugin.PluginLoader;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * T is the plugin entity and P is the path parameter type that resolves a URL segment to a T.
 */
public abstract class PluginResource<T extends Plugin, P extends AbstractParam<T>>
    extends AbstractResource<T> {

    protected abstract PluginLoader<T> buildPluginLoader(File pluginFile) throws IOException;
    protected abstract PluginFactory<T> getPluginFactory();

    @Override
    protected JSONObject getBasicJSON(T plugin) throws Exception {
        JSONObject pluginJsonObject = new JSONObject();
        // Prefer the release version for display, falling back to the plugin version number.
        String version =
            plugin.getReleaseVersion() == null ? String.valueOf(plugin.getPluginVersion()) : plugin.getReleaseVersion();
        pluginJsonObject.put("id", plugin.getId());
        pluginJsonObject.put("pluginId", plugin.getPluginId());
        pluginJsonObject.put("name", plugin.getName());
        pluginJsonObject.put("description", plugin.getDescription());
        pluginJsonObject.put("version", version);
        pluginJsonObject.put("versionNumber",plugin.getPluginVersion());
        pluginJsonObject.put("ghostedDate", plugin.getGhostedDate());
        return pluginJsonObject;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPlugins(@Context HttpServletRequest request,
                               @Context UriInfo uriInfo) throws Exception {
        // The plugin class comes from the subclass's factory, so the same query serves every
        // plugin kind.
        Class<T> pluginClass = getPluginFactory().getPluginClass();
        DeployTableFilter<T> filter = new DeployTableFilter<T>(uriInfo, request, pluginClass);
        Criteria criteria = filter.createCriteria();
        // Keeps only rows whose pluginVersion equals the highest non-ghosted version with the same
        // pluginId, found by matching the outer query's parentEntity.pluginId against the
        // subquery's plugin.pluginId.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(pluginClass, "plugin");
        detachedCriteria.setProjection(Projections.max("pluginVersion"));
        detachedCriteria.add(Restrictions.eqProperty("parentEntity.pluginId","plugin.pluginId"));
        detachedCriteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Subqueries.propertyIn("pluginVersion", detachedCriteria));
        return toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }

    @GET
    @Path("{plugin}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getPlugin(@PathParam("plugin") P pluginParam)
        throws Exception {
        // Single-plugin requests return every JSON output type, unlike the list, which uses
        // whatever types the request asks for.
        return toJSON(pluginParam.getValue(), JSONOutputType.ALL);
    }

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject loadPlugin(@FormDataParam("file") InputStream uploadedInputStream,
                                 @FormDataParam("file") FormDataContentDisposition fileDetail)
        throws Exception
    {
        SecuritySchemaHelper.getInstance().assertAction("Manage Plugins");

        // The upload is copied to a temporary zip because the path scan and the loader both need a
        // file, not a stream.
        File stagePluginFile = getFileFactory().createTempFile("plugin-", ".zip");
        try {
            OutputStream out = getFileFactory().createFileOutputStream(stagePluginFile);
            try {
                int read = 0;
                byte[] bytes = new byte[1024];
                // Copies in 1 KB chunks until read returns -1; a short read writes only the bytes
                // actually read.
                while ((read = uploadedInputStream.read(bytes)) != -1) {
                    out.write(bytes, 0, read);
                }
                uploadedInputStream.close();
            }
            finally {
                out.close();
            }
            // The scan must finish before loading, so an archive with a rejected entry name never
            // reaches the loader.
            scanPluginForUnsafePaths(stagePluginFile);
            // This dispatches to the subclass's override when there is one, such as the automation
            // version that also imports configuration.
            return loadPlugin(stagePluginFile);
        }
        finally {
            // Runs after loading succeeds or fails, so staged files are never left behind by this
            // method.
            stagePluginFile.delete();
        }
    }

    @POST
    @Path("/ui")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String loadPluginUI(@FormDataParam("file") InputStream uploadedInputStream,
                               @FormDataParam("file") FormDataContentDisposition fileDetail)
        throws Exception
    {
        SecuritySchemaHelper.getInstance().assertAction("Manage Plugins");
        JSONObject jsonResult = new JSONObject();
        try {
            this.loadPlugin(uploadedInputStream, fileDetail);
            jsonResult.put("status", "ok");
        }
        catch (Exception e) {
            jsonResult = new JSONObject();
            throw createImportError(jsonResult, e);
        }
        // A successful upload returns the JSON status inside a textarea element, sent as HTML.
        return "<textarea>" + jsonResult.toString()+ "</textarea>";
    }

    @DELETE
    @Path("/{plugin}")
    @Produces(MediaType.APPLICATION_JSON)
    public void deletePlugin(@PathParam("plugin") P param) {
        // Deletion requires the Settings Tab action as well as the Manage Plugins action that the
        // upload paths check.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        SecuritySchemaHelper.getInstance().assertAction("Manage Plugins");
        T plugin = param.getValue();
        getPluginFactory().deletePlugin(plugin);
    }

    public JSONObject loadPlugin(File pluginFile) throws Exception
    {
        // This base version has no permission check of its own; the multipart caller has already
        // checked Manage Plugins.
        PluginLoader<T> pluginLoader = buildPluginLoader(pluginFile);
        T result = pluginLoader.loadPlugin();
        return toJSON(result);
    }

    void scanPluginForUnsafePaths(File pluginFile)
        throws IOException
    {
        FileFactory fileFactory = getFileFactory();
        try {
            ZipFile zipFile = fileFactory.createZipFile(pluginFile);
            try {
                Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
                while (enumeration.hasMoreElements()) {
                    ZipEntry entry = enumeration.nextElement();
                    // A single entry name rejected by Paths.isPathSafe fails the whole upload with
                    // 400 Bad Request.
                    if (!Paths.isPathSafe(entry.getName())) {
                        throw new WebApplicationException(Response.Status.BAD_REQUEST);
                    }
                }
            }
            finally {
                zipFile.close();
            }
        }
        catch (ZipException e) {
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
}
