/*
 * Accepts a multipart upload of a Java package from the web UI, checks that the caller may manage
 * Java packages, settles on a package name, and passes the name and the raw upload stream to the
 * CLI resource, whose response is returned as is.
 */
package com.torrotix.ds.web.rest.java;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.web.cli.rest.deploy.JavaPackageCLIResource;

import java.io.InputStream;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/javaPackage")
public class JavaPackageResource {
    private final JavaPackageCLIResource cliResource;
    private final SecuritySchemaHelper securitySchemaHelper;

    /**
     * Default wiring for the runtime; the package-private constructor lets other callers supply
     * their own collaborators, and it rejects nulls.
     */
    public JavaPackageResource() {
        this(new JavaPackageCLIResource(), SecuritySchemaHelper.getInstance());
    }

    JavaPackageResource(JavaPackageCLIResource cliResource, SecuritySchemaHelper securitySchemaHelper) {
        this.cliResource = Objects.requireNonNull(cliResource);
        this.securitySchemaHelper = Objects.requireNonNull(securitySchemaHelper);
    }

    @POST
    @Path("ui")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public Response loadPackageUI(@FormDataParam("name") String packageName,
            @FormDataParam("file") FormDataContentDisposition fileDetail,
            @FormDataParam("file") InputStream uploadedInputStream) throws Exception {
        // The permission check runs before the name or stream is touched, so a refused caller's
        // upload is never passed on.
        requireManageJavaPackages();
        // isEmpty is true for both null and "", so a missing name field and a blank one both take
        // the fallback.
        if (StringUtils.isEmpty(packageName)) {
            // No package name given; fall back to the uploaded file's name.
            packageName = fileDetail.getFileName();
        }
        return cliResource.addJavaPackage(packageName, uploadedInputStream);
    }

    private void requireManageJavaPackages() {
        try {
            securitySchemaHelper.assertAction("Manage Java Packages");
        }
        catch (final TranslatableException e) {
            // A failed check is rethrown as an unchecked SecurityException carrying the translated
            // message, with the original kept as its cause.
            throw new SecurityException(e.getTranslatedMessage(), e);
        }
    }
}
