/*
 * Keeps per-iteration plugin properties in the workflow execution context and feeds them into
 * property resolution. The static setIterationProperties merges new values into the
 * "iterationProperties" and "iterationSecureValues" runtime entries and writes a masked JSON copy
 * as a trace property. Each instance pairs a PropertyContext with the execution state. A resolve
 * call first stages the stored entries on the PropertyContext as "iteration/"-prefixed extra
 * properties plus extra secure values, then resolves, then resets the extras to empty.
 * getResolvedPreconditionProperties resolves without enforcement and runs the resolution check
 * only when a value is read.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.plugin.runtime.DefaultPluginPropertyProvider;
import com.torrotix.air.plugin.runtime.InsecureOnlyPropertyResolver;
import com.torrotix.air.plugin.runtime.PluginPropertyProvider;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.process.property_context.DecryptingMap;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Helper class to deal with plugin properties in activity execution
 */
public class ActivityPropertyHelper {

    /**
     * Merges into copies of the stored map and set and then stores the copies. New keys overwrite
     * stored ones of the same name, so stored {a=1} plus {a=2, b=x} becomes {a=2, b=x}.
     */
    public static void setIterationProperties(
            ExecutionContext context,
            Map<String, String> iterationProperties,
            Set<String> securePropertyValues) {
        
        SecurePropMap finalProperties;
        Serializable existingProperties = context.getRuntimeDataEntry("iterationProperties");
        if (existingProperties != null) {
            finalProperties = new SecurePropMap((SecurePropMap) existingProperties);
        }
        else {
            finalProperties = new SecurePropMap();
        }
        finalProperties.putAll(iterationProperties);
        
        SecurePropSet finalSecureValues;
        Serializable existingSecureValues = context.getRuntimeDataEntry("iterationSecureValues");
        if (existingSecureValues != null) {
            finalSecureValues = new SecurePropSet((SecurePropSet) existingSecureValues);
        }
        else {
            finalSecureValues = new SecurePropSet();
        }
        // A null set adds no secure values, but the stored set is still written back below.
        if (securePropertyValues != null) {
            finalSecureValues.addAll(securePropertyValues);
        }
        
        context.setRuntimeDataEntry("iterationProperties", finalProperties);
        context.setRuntimeDataEntry("iterationSecureValues", finalSecureValues);
        
        // Masking is by value, not key: any property whose value equals a stored secure value
        // shows as "****". For example, {user=bob, pw=xyz} with secure set {xyz} gives
        // {"iteration/user":"bob","iteration/pw":"****"}.
        try {
            JSONObject traceIterationProperties = new JSONObject();
            for (String key : finalProperties.keySet()) {
                if (finalSecureValues.contains(finalProperties.get(key))) {
                    traceIterationProperties.put("iteration/" + key, "****");
                }
                else {
                    traceIterationProperties.put("iteration/" + key, finalProperties.get(key));
                }
            }
            
            context.setRuntimeProperty("traceIterationProperties", traceIterationProperties.toString());
        }
        catch (JSONException exception) {
            // Both runtime data entries are already stored when this is thrown; only the trace
            // property is left unset.
            throw new RuntimeException("Failed to store iteration properties on the trace", exception);
        }
    }

    /**
     * Computes the properties and secure values for an agent
     */
    public static void computeAgentPropSheetIterationProperties(
            Agent agent,
            String prefix,
            Map<String, String> propertyMap,
            Set<String> securePropertyValues) {

        // Results go into the caller's propertyMap and securePropertyValues, which must be
        // non-null and mutable, and same-named keys there are overwritten. A null prefix counts as
        // empty, and a non-empty prefix gets a trailing slash. So prefix "agent" and property
        // "home" give "agent/home", while an empty prefix leaves "home" as is.
        if (prefix == null) {
            prefix = "";
        }
        if (!prefix.isEmpty()) {
            prefix = prefix + "/";
        }

        // The lambda below needs an effectively final copy because prefix is reassigned above.
        String finPrefix = prefix;

        Map<String, String> allProps = agent.getAllProperties();
        // Collectors.toMap throws NullPointerException if any agent property value is null. Keys
        // cannot collide because every source key gets the same prefix.
        propertyMap.putAll(allProps.keySet().stream()
                .collect(Collectors.toMap(it -> finPrefix + it, allProps::get)));
        // Secure values are added unprefixed because they are values to match, not keys.
        securePropertyValues.addAll(agent.getAllSecurePropertyValues());
    }
    
    
    /**
     * The context whose extra properties and extra secure values are overwritten on every resolve
     * call.
     */
    private final PropertyContext context;
    /**
     * Source of the stored iteration properties and secure values read during staging.
     */
    private final ExecutionContextState executionContext;

    public ActivityPropertyHelper(
            PropertyContext context,
            ExecutionContextState executionContext) {
        this.context = requireNonNull(context);
        this.executionContext = requireNonNull(executionContext);
    }

    /**
     * Looks the PropertyContext up from the execution state; requireNonNull throws
     * NullPointerException if the lookup gives null.
     */
    public ActivityPropertyHelper(
            ExecutionContextState executionContext) {
        this.executionContext = requireNonNull(executionContext);
        this.context = requireNonNull(PropertyContextHelper.getInstance().getPropertyContext(executionContext));
    }
    
    /**
     * Uses {@link InsecureOnlyPropertyResolver} to resolve a single property. 
     * @param value The property value to be resolved.
     * @return The value with all insecure properties resolved.
     * @throws IllegalArgumentException If all insecure property references could not be resolved.
     */
    public String getInsecureOnlyResolvedProperty(String value) throws IllegalArgumentException {
        // Staging runs first, so the resolution map is read after the iteration extras are set on
        // the context. The provider gets only the insecure part of that map, and the secure keys
        // go to the resolver separately.
        try {
            this.stagePropertyContextForResolution();

            SecurePropMap secureMap = this.context.getPropertyResolutionMap();
            Map<String, String> resolutionMap = secureMap.getUnmodifiableInsecureInnerMap();
            Set<String> secureKeys = secureMap.getSecureKeys();

            PluginPropertyProvider provider = new DefaultPluginPropertyProvider(resolutionMap, null, null);
            InsecureOnlyPropertyResolver resolver = new InsecureOnlyPropertyResolver(provider, secureKeys);

            return resolver.resolve(value);
        }
        finally {
            this.context.setExtraProperties(new DecryptingMap());
            this.context.setExtraSecureValues(new HashSet<>());
        }
    }

    /**
     * See {@link PropertyContext#getResolvedProperty(String)}
     */
    public String getResolvedProperty(String value) {
        // The finally block resets the extras to fresh empty collections even when resolution
        // throws, so the staged iteration values do not stay on the context after the call.
        String result;
        try {
            stagePropertyContextForResolution();

            result = this.context.getResolvedProperty(value);
        }
        finally {
            this.context.setExtraProperties(new DecryptingMap());
            this.context.setExtraSecureValues(new HashSet<>());
        }

        return result;
    }

    /**
     * See {@link PropertyContext#getResolvedProperty(String, boolean)}
     */
    public String getResolvedProperty(String value, boolean enforceResolution) {
        // Same staging and reset as the one-argument overload; only the enforcement flag is passed
        // through.
        String result;
        try {
            stagePropertyContextForResolution();

            result = this.context.getResolvedProperty(value, enforceResolution);
        }
        finally {
            this.context.setExtraProperties(new DecryptingMap());
            this.context.setExtraSecureValues(new HashSet<>());
        }

        return result;
    }


    /**
     * See {@link PropertyContext#getResolvedProperties(Map)}
     */
    public Map<String, String> getResolvedProperties(Map<String, String> properties) {
        Map<String, String> result;
        try {
            // The staged map already holds the "iteration/" entries, and the caller's properties
            // are added after them, so a caller key equal to a staged key wins. The combined map,
            // not just the caller's, is handed to the context.
            Map<String, String> extras = stagePropertyContextForResolution();
            extras.putAll(properties);

            result = this.context.getResolvedProperties(extras);
        }
        finally {
            this.context.setExtraProperties(new DecryptingMap());
            this.context.setExtraSecureValues(new HashSet<>());
        }

        return result;
    }

    /**
     * See {@link PropertyContext#getResolvedProperties(Map, boolean, boolean)}
     */
    public Map<String, String> getResolvedProperties(Map<String, String> properties, boolean enforceResolution) {
        Map<String, String> result;
        try {
            Map<String, String> extras = stagePropertyContextForResolution();
            extras.putAll(properties);

            // Same as the overload above, but forwards enforceResolution and always passes true as
            // the third argument.
            result = this.context.getResolvedProperties(extras, enforceResolution, true);
        }
        finally {
            this.context.setExtraProperties(new DecryptingMap());
            this.context.setExtraSecureValues(new HashSet<>());
        }

        return result;
    }

    /**
     * Resolves with enforcement off, then wraps the result so the context's resolution check runs
     * on a value only when it is read through get. Entries that are never read are never checked.
     */
    public Map<String, String> getResolvedPreconditionProperties(Map<String, String> properties) {
        Map<String, String> resolvedProperties = getResolvedProperties(properties, false);

        return new LazyEnforcePropertyResolutionCheckMap(resolvedProperties);
    }

    /**
     * Returns a copy, so callers can change it without touching the stored entry; with nothing
     * stored it returns an empty set.
     */
    public SecurePropSet getIterationSecureValues() {
        SecurePropSet result;
        Serializable existingSecureValues = executionContext.getRuntimeDataEntry("iterationSecureValues");

        if (existingSecureValues != null) {
            result = new SecurePropSet((SecurePropSet) existingSecureValues);
        }
        else {
            result = new SecurePropSet();
        }

        return result;
    }

    /**
     * Returns a new map with the prefixed iteration properties, which callers may extend. With no
     * stored iteration properties, the context's extra properties are left as they are and the
     * returned map is empty. The extra secure values are always replaced, and callers reset both
     * afterwards.
     */
    private Map<String, String> stagePropertyContextForResolution() {
        Map<String, String> result = new DecryptingMap();

        Serializable existingProperties = executionContext.getRuntimeDataEntry("iterationProperties");
        if (existingProperties != null) {
            SecurePropMap unprefixedExtraProperties = (SecurePropMap) existingProperties;
            Map<String, String> finalExtraProperties = new DecryptingMap();
    
            for (String key : unprefixedExtraProperties.keySet()) {
                // Keys are prefixed here rather than when stored, so stored key "host" is offered
                // to the context as "iteration/host".
                finalExtraProperties.put("iteration/" + key, unprefixedExtraProperties.get(key));
            }
    
            context.setExtraProperties(finalExtraProperties);
            result.putAll(finalExtraProperties);
        }

        // The context receives the unencrypted form of the stored secure values.
        context.setExtraSecureValues(
            this.getIterationSecureValues().getUnmodifiableUnencryptedSet()
        );

        return result;
    }

    /**
     * A 'lazy' subclass of {@link AbstractMap} that calls
     * {@link PropertyContext#enforcePropertyResolutionCheck(String)} on all values when requested.
     */
    class LazyEnforcePropertyResolutionCheckMap extends AbstractMap<String, String> {

        /**
         * Held read-only; get is the only read path that runs the check.
         */
        Map<String, String> decoratedMap;

        public LazyEnforcePropertyResolutionCheckMap(Map<String, String> decoratedMap) {
            this.decoratedMap = Collections.unmodifiableMap(requireNonNull(decoratedMap));
        }

        @Override
        public String get(final Object key) {
            // A missing key gives null, and null is still passed to the check.
            return validate(decoratedMap.get(key));
        }

        @Override
        public String remove(final Object key) {
            // Delegates to the unmodifiable view, so this throws UnsupportedOperationException for
            // any key.
            return decoratedMap.remove(key);
        }

        @Override
        public Set<Entry<String, String>> entrySet() {
            // AbstractMap builds size, containsKey, values and iteration from this set, so those
            // paths return values without the check.
            return decoratedMap.entrySet();
        }

        protected String validate(final String value) {
            // Uses the enclosing helper's context; the value is returned unchanged once the check
            // completes.
            context.enforcePropertyResolutionCheck(value);
            return value;
        }

    }
}
