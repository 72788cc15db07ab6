/*
 * Result of one preferred-package lookup for an agent. It holds the originating request and either
 * a package, no package, or an error. Its three constructors match the success-with-package,
 * success-without-package and error cases chosen in PreferredJavaPackageForAgentRequest.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.java.JavaPackage;

import javax.ws.rs.WebApplicationException;

public class PreferredJavaPackageForAgentResponse extends AgentBulkResponse<JavaPackage, PreferredJavaPackageForAgentRequest, PreferredJavaPackageForAgentResponse> {

    protected PreferredJavaPackageForAgentResponse(PreferredJavaPackageForAgentRequest request, JavaPackage entity) {
        super(request, entity);
    }

    protected PreferredJavaPackageForAgentResponse(PreferredJavaPackageForAgentRequest request) {
        super(request);
    }

    protected PreferredJavaPackageForAgentResponse(PreferredJavaPackageForAgentRequest request, WebApplicationException error) {
        super(request, error);
    }

    /**
     * Typed name for the inherited entity.
     */
    public JavaPackage getPackage() {
        return getEntity();
    }

}
