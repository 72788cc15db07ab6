/*
 * Supplies a PropertyContext's resolved properties to the plugin runtime with secure values
 * decrypted, and reports an empty JVM and process environment.
 */
package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.air.plugin.runtime.PluginPropertyProvider;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class PropertyContextPluginPropertyProvider extends PluginPropertyProvider {

    private final PropertyContext pc;
    private final ResolutionTracer tracer;

    PropertyContextPluginPropertyProvider(PropertyContext pc, ResolutionTracer tracer) {
        this.pc = Objects.requireNonNull(pc);
        this.tracer = Objects.requireNonNull(tracer);
    }

    public Map<String, String> getProperties() {
        // Each call asks the context to build its resolution map, passing the tracer along, and
        // returns that map's decrypting view.
        return pc.getPropertyResolutionMap(tracer).getDecryptingView();
    }

    public Map<String, String> getJVMEnvironment() {
        return Collections.emptyMap();
    }

    public Map<String, String> getEnvironment() {
        return Collections.emptyMap();
    }
}
