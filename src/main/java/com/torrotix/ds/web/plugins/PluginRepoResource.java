/*
 * Serves one file from the plugin directory as a download, named by the request's path segment.
 * The file is returned only if it exists and sits directly in that directory; anything else gets
 * 404 Not Found. Both outcomes carry the X-UCD-Server-Contacted header.
 */
package com.torrotix.ds.web.plugins;

import com.torrotix.ds.plugin.Plugin;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * API to vend plugin files from the plugin folder.
 */
@Path("/")
public class PluginRepoResource {
    @GET
    @Path("{pluginFilename}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getPluginFile(@PathParam("pluginFilename") String pluginFilename) throws IOException {
        File pluginDir = Plugin.getPluginDir();
        File pluginFile = new File(pluginDir, pluginFilename);
        Response.ResponseBuilder builder;

        // Comparing the parent with pluginDir rejects names that lead outside or below it; for
        // example, "../x.zip" or "sub/x.zip" each yield a parent other than pluginDir.
        if (pluginFile.exists() && Objects.equals(pluginFile.getParentFile(), pluginDir)) {
            String encodedFileName = URLEncoder.encode(pluginFilename, StandardCharsets.UTF_8).replace("+", "%20");

            builder = Response.ok(pluginFile, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                    .header("Pragma", "public")
                    .header("Cache-Control", "max-age=0")
                    .header("Content-disposition", "attachment; filename=\"" + encodedFileName + "\"; filename*=UTF-8''" + encodedFileName);
        }
        else {
            builder = Response.status(Response.Status.NOT_FOUND);
        }

        builder = builder.header("X-UCD-Server-Contacted", "true");
        return builder.build();
    }
}
