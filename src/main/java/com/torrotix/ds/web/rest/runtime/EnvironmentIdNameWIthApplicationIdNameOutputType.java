/*
 * Renders an environment as its name and id with a nested object holding its application's name
 * and id. getApplication() is called without a null check, so an environment with no application
 * throws a NullPointerException.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;

import org.codehaus.jettison.json.JSONObject;

public class EnvironmentIdNameWIthApplicationIdNameOutputType implements JSONOutputFormatter<Environment> {
    /**
     * Returned as the cache id for this output type.
     */
    public static final String NAME = "ENVIRONMENT_ID_NAME_WITH_APPLICATION_ID_NAME";
    public static final EnvironmentIdNameWIthApplicationIdNameOutputType INSTANCE =
            new EnvironmentIdNameWIthApplicationIdNameOutputType();

    @Override
    public String getCacheId() {
        return NAME;
    }

    @Override
    public JSONObject getJSON(Environment target) throws Exception {
        return new JSONObject()
                .put("name", target.getName())
                .put("id", target.getId())
                .put("application",
                        new JSONObject()
                                .put("name", target.getApplication().getName())
                                .put("id", target.getApplication().getId()));
    }
}
