/*
 * Base Jersey configuration shared by the concrete configs. It registers multipart, Jettison JSON,
 * HTTP method override, YAML translation filters, a client-abort interceptor, another filter and
 * the transaction interceptor binder, and it adds a timeout mapper package. addPackage both
 * records a package for the interceptor's prefix filter and has Jersey scan it, so a subclass
 * extends both with one call.
 */
package com.torrotix.ds.web.rest;

import com.torrotix.commons.web.filter.yaml.YamlTranslatingRequestFilter;
import com.torrotix.commons.web.filter.yaml.YamlTranslatingResponseFilter;
import com.torrotix.commons.webext.util.HCLOnlyFilter;

import java.util.HashSet;
import java.util.Set;

import org.glassfish.jersey.jettison.JettisonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.HttpMethodOverrideFilter;

abstract class UcdJerseyResourceConfig extends ResourceConfig {
    /**
     * The same set object is returned to the binder by getPackages.
     */
    private Set<String> packages;

    UcdJerseyResourceConfig() {
        packages = new HashSet<>();

        register(MultiPartFeature.class);
        register(JettisonFeature.class);
        register(HttpMethodOverrideFilter.class);
        // Passes this config itself, so the binder reads the package set in configure, after
        // subclass constructors may have added packages.
        register(new TxInterceptionServiceBinder(this));
        register(ClientAbortExceptionWriterInterceptor.class);
        register(HCLOnlyFilter.class);

        register(YamlTranslatingRequestFilter.class);
        register(YamlTranslatingResponseFilter.class);

        addPackage("com.torrotix.ds.web.mappers.timeout");
    }

    void addPackage(String packageName) {
        packages.add(packageName);
        // true makes Jersey scan the package recursively, including subpackages.
        packages(true, packageName);
    }

    Set<String> getPackages() {
        return packages;
    }
}
