/*
 * Declares the operations handed out by SmartCloud.getWeaver: saving a template from JSON over a
 * cloud connection, and provisioning an environment from a resource template, payload and
 * parameters.
 */
package com.torrotix.ds.web.smartcloud;

import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.codehaus.jettison.json.JSONObject;

public interface Weaver {

    Object saveTemplate(CloudConnection smartConn, String json) throws IOException, GeneralSecurityException;

    void provisionEnvironmentFromClassicPattern(CloudConnection smartConn, ResourceTemplate template,
            String jsPayload, Environment environment, JSONObject templateParameters);
}
