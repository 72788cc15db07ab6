/*
 * Registers DeployWadlGenerator as Jersey's only WADL generator, with no properties set on it.
 */
package com.torrotix.ds.web.wadl;

import java.util.List;

import org.glassfish.jersey.server.wadl.config.WadlGeneratorConfig;
import org.glassfish.jersey.server.wadl.config.WadlGeneratorDescription;

/**
 * The WADL generator configuration.
 */
public class DeployWadlGeneratorConfig extends WadlGeneratorConfig {

    public List<WadlGeneratorDescription> configure() {
        return generator(DeployWadlGenerator.class).descriptions();
    }
}
