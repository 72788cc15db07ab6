package com.torrotix.air.devilfish.agentcomm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Specifies a defined list of string features supported by the agent.
 * 
 * @see AbstractFeatures
 */
public class AgentFeatures extends AbstractFeatures {
    public static final String COMM_2017 = "comm-2017";
    
    public static final String DUMMY_AGENT = "dummy-agent";
    
    public static final String JAVA_DIST = "java-dist";
    
    public static final String COMPACT = "compact";
    
    public static final String COMPACT_CAPABLE = "compact-capable";
    
    public static final String NO_UPGRADE = "no-upgrade";
    
    public static final String SERVER_PIN_DIST = "server-pin-dist";
    
    private static final Set<String> KNOWN_FEATURES;
    static {
        // Each constant is validated at class load, so a malformed name fails initialization of
        // AgentFeatures. A name added as a constant but not listed here is reported by
        // getUnknownFeatures.
        List<String> kf = new ArrayList<String>();
        kf.add(validateFeatureNameSyntax(COMM_2017));
        kf.add(validateFeatureNameSyntax(DUMMY_AGENT));
        kf.add(validateFeatureNameSyntax(JAVA_DIST));
        kf.add(validateFeatureNameSyntax(COMPACT));
        kf.add(validateFeatureNameSyntax(COMPACT_CAPABLE));
        kf.add(validateFeatureNameSyntax(NO_UPGRADE));
        kf.add(validateFeatureNameSyntax(SERVER_PIN_DIST));
        // Sorted and unmodifiable, as the getKnownFeatures contract requires.
        KNOWN_FEATURES = Collections.unmodifiableSortedSet(new TreeSet<String>(kf));
    }
    
    /**
     * Creates an empty collection.
     */
    public AgentFeatures() {
        super();
    }
    
    /**
     * Creates a collection with the provided initial features.
     * 
     * @param features a list of features defining this collection
     * @throws NullPointerException if any feature is {@code null}
     * @throws RuntimeException if any feature not a valid feature name
     */
    public AgentFeatures(String... features) {
        super(features);
    }
    
    @Override
    protected Set<String> getKnownFeatures() {
        return KNOWN_FEATURES;
    }
    
    @Override
    public AgentFeatures clone() {
        // Builds the copy through the constructor instead of super.clone. The features field is
        // final, so a field-by-field copy would share one set between both objects.
        AgentFeatures clone = new AgentFeatures();
        copyFeaturesToClone(clone);
        return clone;
    }
}
