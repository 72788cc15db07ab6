/*
 * Generator variant for offline API help. It reports an HCL server, so HCL-only methods stay
 * visible, and it stamps baseUri as the base of the resources element.
 */
package com.torrotix.ds.web.wadl;

import com.sun.research.ws.wadl.Resources;

import javax.xml.parsers.ParserConfigurationException;

/**
 * WADL generator for offline API help; always treated as an HCL server and uses a configurable base URI.
 */
public class OfflineDeployWadlGenerator extends DeployWadlGenerator {
    
    private String baseUri;
    
    public OfflineDeployWadlGenerator() throws ParserConfigurationException {
    }
    
    @Override
    public Resources createResources() {
        resourcesObject = super.createResources();
        // If setBaseUri was not called before generation, the base is set to null.
        resourcesObject.setBase(baseUri);
        return resourcesObject;
    }
    
    @Override
    public boolean isHCL() {
        return true;
    }

    public String getBaseUri() {
        return baseUri;
    }

    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }
}
