/*
 * Maps names to JSON output formatters so a formatter can be chosen by name. It starts with every
 * JSONOutputType constant under its enum name plus several domain-specific formatters.
 * Registration is first-wins: adding a name twice throws, and looking up an unknown name also
 * throws rather than returning null. The backing map is concurrent, so add and get may be called
 * from several threads.
 */
package com.torrotix.commons.webext.util;

import com.torrotix.ds.web.rest.agent.AgentMetadataOutputType;
import com.torrotix.ds.web.rest.logs.NonPIIRequestAuditEntryOutputType;
import com.torrotix.ds.web.rest.runtime.ApplicationRequestHistoryOutputType;
import com.torrotix.ds.web.rest.runtime.ComponentRequestHistoryOutputType;
import com.torrotix.ds.web.rest.runtime.EnvironmentIdNameWIthApplicationIdNameOutputType;
import com.torrotix.security.rest.user.NonPIISecurityUserOutputType;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class NamedJSONOutputFormatterRegistry {

    private final Map<String, JSONOutputFormatter<?>> registry;

    public NamedJSONOutputFormatterRegistry() {
        registry = new ConcurrentHashMap<>();

        // add JSONOutputType values
        for (JSONOutputType type : JSONOutputType.values()) {
            // Names come from name(), for example "BASIC", which is also the cache id these
            // constants report.
            add(type.name(), type);
        }

        // add any other formatters
        add("AGENT_METADATA", AgentMetadataOutputType.INSTANCE);
        add("COMPONENT_REQUEST_HISTORY", ComponentRequestHistoryOutputType.INSTANCE);
        add("APPLICATION_REQUEST_HISTORY", ApplicationRequestHistoryOutputType.INSTANCE);
        add("ENVIRONMENT_ID_NAME_WITH_APPLICATION_ID_NAME", EnvironmentIdNameWIthApplicationIdNameOutputType.INSTANCE);
        add("USER_NONPII", NonPIISecurityUserOutputType.INSTANCE);
        add("REQUEST_AUDIT_ENTRY_NONPII", NonPIIRequestAuditEntryOutputType.INSTANCE);
    }

    public void add(String name, JSONOutputFormatter<?> formatter) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(formatter);

        // compute runs the check and the insert as one atomic step per key, so two concurrent adds
        // of the same name cannot both succeed.
        registry.compute(name, (key, value) -> {
            if (value != null) {
                throw new IllegalArgumentException("formatter already registered: " + name);
            }
            else {
                return formatter;
            }
        });
    }

    public JSONOutputFormatter<?> get(String name) {
        Objects.requireNonNull(name);
        JSONOutputFormatter<?> formatter = registry.get(name);

        // A null name is rejected earlier with NullPointerException, while an unknown one fails
        // here.
        if (formatter == null) {
            throw new IllegalArgumentException("no such formatter: " + name);
        }

        return formatter;
    }

}
