/*
 * Holds name-to-value properties in a chain of scopes where lookups fall back from child to
 * parent, so nearer scopes shadow outer ones. Values can be read as one scope's own Properties or
 * merged across the whole chain, with nearer scopes overriding. insertParent splices another chain
 * between this scope and its former parent, changing that chain's last scope in place.
 */
package com.torrotix.air.plugin_command.properties;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertyValueScope {

    private static final Logger logger = Logger.getLogger(PropertyValueScope.class);

    private PropertyValueScope parent;

    /**
     * Each entry becomes one line, so {a=1} gives "\ta\t->\t1\n".
     */
    public static <T> String toString(Map<T, T> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<T, T> e : map.entrySet()) {
            sb.append("\t");
            sb.append(e.getKey());
            sb.append("\t->\t");
            sb.append(e.getValue());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Stores the properties of this scope, mapping the property name to the value.
     */
    private Map<String, String> name2value = new HashMap<String, String>();

    public PropertyValueScope(Properties props) {
        this(null,props);
    }

    public PropertyValueScope(Map<String, String> props) {
        this(null,props);
    }

    /**
     * Non-String keys fail the cast; getProperty returns null for non-String values, which are
     * then stored as null.
     */
    public PropertyValueScope(PropertyValueScope parent, Properties props) {
        this.parent = parent;

        for (Object key: props.keySet()) {
            String name = (String)key;
            name2value.put(name, props.getProperty(name));
        }
    }

    public PropertyValueScope(PropertyValueScope parent, Map<String, String> props) {
        this.parent = parent;

        name2value.putAll(props);
    }

    /**
     * @param name is the name of the property whose value is needed
     * @return the value from this scope, or from the parent chain if not set here
     */
    public String get(String name) {
        // A name mapped to null here falls through to the parent exactly like a missing name.
        String result = name2value.get(name);
        if (result == null
                && parent != null) {
            result = parent.get(name);
        }
        return result;
    }

    public Properties getCurrentProperties() {
        Properties result = new Properties();
        putValuesInto(result);
        return result;
    }

    /**
     * Filling starts at the root and works down, so a child's value overwrites its parent's;
     * parent x=1 and child x=2 give x=2.
     */
    public Properties getAllProperties() {
        Properties result = null;
        if (parent != null) {
            result = parent.getAllProperties();
        }
        else {
            result = new Properties();
        }
        putValuesInto(result);
        return result;
    }

    private void putValuesInto(Properties result) {
        for (Map.Entry<String, String> e : name2value.entrySet()) {
            // Properties rejects null values, so null entries are left out.
            if (e.getValue() != null) {
                result.put(e.getKey(), e.getValue());
            }
        }
    }

    public PropertyValueScope getParent() {
        return parent;
    }

    public void put(String key, String value) {
        name2value.put(key, value);
    }

    /**
     * Example: this has parent P and newParent is N with parent M; M's parent becomes P and this
     * now points to N, giving this, N, M, P.
     */
    public void insertParent(PropertyValueScope newParent) {
        PropertyValueScope oldParent = parent;
        PropertyValueScope endOfParentChain = newParent.getEndOfChain();
        endOfParentChain.setParent(oldParent);
        this.parent = newParent;
    }

    /**
     * Follows at most 101 parent links; past that it logs and returns the scope reached, so a
     * splice lands there.
     */
    private PropertyValueScope getEndOfChain() {
        PropertyValueScope result = this;
        int loopCount = 0;
        while (result.getParent() != null) {
            result = result.getParent();
            if (++loopCount > 100) {
                logger.warn("Giving up trying to find the end of the parent chain of a PropertyValueScope.  This could mean the chain has a cycle or there was more than 100 scopes in the chain.");
                break;
            }
        }
        return result;
    }

    public void setParent(PropertyValueScope parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        // Prints the header and the parent chain only, not this scope's values.
        StringBuilder sb = new StringBuilder("PropertyValueScope:\n");
        if (parent != null) {
            sb.append("\nParent: ");
            sb.append(parent);
        }
        return sb.toString();
    }
}
