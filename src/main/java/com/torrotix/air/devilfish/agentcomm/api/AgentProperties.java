package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.apps.agentcontrol.PropertiesCollector;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Representation of an agent's properties, either as an embedded map, or as a reference to a
 * properties collector.
 */
public class AgentProperties {
    private final PropertiesCollector collector;
    private Map<String, String> properties;
    private String propertyCookie;

    /** Make a static representation of the properties. */
    public AgentProperties(Map<String, String> properties) {
        // The map is kept by reference, not copied. Once a cookie is cached, later changes to the
        // map do not update it.
        properties.getClass();
        this.properties = properties;
        this.collector = null;
    }

    /** Make a representation of the properties that's deferred to the collector object. */
    public AgentProperties(PropertiesCollector collector) {
        collector.getClass();
        this.properties = null;
        this.collector = collector;
    }

    /**
     * Get the agent's property map.  If a collector is being used, this method triggers full
     * property evaluation in the collector and resets the cached property cookie.
     */
    public synchronized Map<String, String> getPropertyMap() {
        // Each call re-collects the properties and clears the cookie. The next getPropertyCookie
        // then hashes this fresh map rather than a stale one.
        if(this.collector != null) {
            initPropertiesFromCollector(true);
            this.propertyCookie = null;
        }
        return this.properties;
    }

    /**
     * Compute the property cookie for the local agent properties.  This method triggers lazy
     * evaluation of local properties, but returns a cached value thereafter.
     */
    public synchronized String getPropertyCookie() {
        if(this.propertyCookie == null) {
            // Passing false reuses properties that are already loaded, so a map just collected by
            // getPropertyMap is not collected again.
            initPropertiesFromCollector(false);
            this.propertyCookie = makePropertyCookie(this.properties);
        }
        return this.propertyCookie;
    }

    /**
     * Initialize the local properties by calling the attached properties collector.
     *
     * @param reset Whether to force reinitialization, even if the local properties variable is
     * already set.  Pass <code>true</code> for reset, or <code>false</code> for reuse-if-available.
     */
    private void initPropertiesFromCollector(boolean reset) {
        // With static properties the collector is null, and the map given to the constructor is
        // left untouched.
        if(this.collector != null && (reset || this.properties == null)) {
            this.properties = this.collector.getProperties();
        }
    }

    /**
     * Construct a property cookie for the given properties.  Property cookies are SHA-256 hashes
     * over the sorted property names and values.
     */
    static String makePropertyCookie(Map<String, String> properties) {
        byte[] intBuffer = new byte[4];
        Charset utf8 = StandardCharsets.UTF_8;

        MessageDigest dig;
        try {
            dig = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a standard JDK algorithm
            throw new RuntimeException(e);
        }

        List<String> names = new ArrayList<>(properties.keySet());
        // Sorting makes the cookie independent of the map's iteration order.
        Collections.sort(names);

        // The count and each length prefix keep boundaries unambiguous: {"ab":"c"} and {"a":"bc"}
        // hash differently. An empty map hashes just the four zero bytes of count 0.
        dig.update(encodeInt(names.size(), intBuffer));
        for(String name : names) {
            String value = properties.get(name);
            byte[] k = name.getBytes(utf8);
            // Values must be non-null, since getBytes on a null value throws NullPointerException.
            byte[] v = value.getBytes(utf8);
            dig.update(encodeInt(k.length, intBuffer));
            dig.update(k);
            dig.update(encodeInt(v.length, intBuffer));
            dig.update(v);
        }

        byte[] hash = dig.digest();
        Formatter fmt = new Formatter(Locale.US);
        try {
            // The result is 64 lowercase hex characters, two per digest byte.
            for(byte b : hash) {
                fmt.format("%02x", b);
            }
            return fmt.toString().toLowerCase(Locale.US);
        } finally {
            fmt.close();
        }
    }

    /** Encode an integer.  This function fills a reusable input buffer instead of allocating. */
    static byte[] encodeInt(int v, byte[] buffer) {
        // Big-endian order, so 300 becomes 00 00 01 2C. Reusing the buffer works because each
        // update consumes its bytes before the next call overwrites them.
        buffer[0] = (byte) (v >> 24);
        buffer[1] = (byte) (v >> 16);
        buffer[2] = (byte) (v >> 8);
        buffer[3] = (byte) v;
        return buffer;
    }
}
