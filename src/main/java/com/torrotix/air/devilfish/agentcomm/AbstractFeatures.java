package com.torrotix.air.devilfish.agentcomm;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Defines a collection of string features. The {@link #equals(Object)} and {@link #hashCode()}
 * methods are implemented, and features are sorted when enumerated. Derived classes implement
 * {@link #getKnownFeatures()} to define the list of known feature names.
 * 
 * <p>A feature name must be non-empty and consist of non-empty tokens of lowercase ASCII letters
 * and digits separated by single hyphens. Thus, <tt>peer-update</tt>, <tt>abc-123</tt> and
 * <tt>123</tt> are valid features; <tt>peer_update</tt>, <tt>peer.update</tt>,
 * <tt>abc--123</tt>, <tt>-abc-123</tt>, and <tt>abc-123-</tt> are invalid.</p>
 */
abstract class AbstractFeatures implements Cloneable {
    /* one or more lowercase ASCII letters or digits, followed by zero or more repetitions of a
     * hyphen followed by one or more lowercase ASCII letters or digits:
     * [a-z0-9]+ ( [-] [a-z0-9]+ )*
     */
    private static final Pattern featureSyntax = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");
    
    /**
     * Validates the syntax of a feature name.
     * 
     * @param feature The feature name, possibly unknown
     * @return the feature
     * @throws NullPointerException if feature is {@code null}
     * @throws RuntimeException if feature not a valid feature name
     */
    protected static String validateFeatureNameSyntax(String feature) {
        // getClass throws NullPointerException for null before the pattern is applied, as the
        // contract states.
        feature.getClass(); // null check
        // matches requires the whole string to fit. "abc-123" passes; "", "abc--123" and "Abc"
        // fail.
        if (!featureSyntax.matcher(feature).matches()) {
            throw new RuntimeException("illegal feature name: " + feature);
        }
        return feature;
    }
    
    /**
     * A TreeSet keeps names in String order and drops duplicates, so iteration, toString and
     * equality do not depend on the order features were added.
     */
    private final SortedSet<String> features;
    
    protected AbstractFeatures() {
        features = new TreeSet<String>();
    }
    
    /**
     * The first invalid or null name throws and aborts construction.
     */
    protected AbstractFeatures(String... features) {
        this();
        for (String f : features) {
            addFeature(f);
        }
    }
    
    /**
     * Adds a feature and validates its syntax.
     * 
     * @param feature a feature name, possible unknown
     * @throws NullPointerException if feature is {@code null}
     * @throws RuntimeException if feature not a valid feature name
     */
    public void addFeature(String feature) {
        validateFeatureNameSyntax(feature);
        features.add(feature);
    }
    
    /**
     * Removes a feature and validates its syntax.
     * 
     * @param feature a feature name, possible unknown
     * @throws NullPointerException if feature is {@code null}
     * @throws RuntimeException if feature not a valid feature name
     */
    public void removeFeature(String feature) {
        // An invalid name throws here even though it could never be present.
        validateFeatureNameSyntax(feature);
        features.remove(feature);
    }
    
    /**
     * Clears all features.
     */
    public void clearFeatures() {
        features.clear();
    }
    
    /**
     * Checks if a feature is supported. This method only succeeds if the two following conditions
     * are met:
     * <ul>
     * <li>The feature name is valid.</li>
     * <li>The feature is indicated as supported.</li>
     * </ul>
     * @param feature a feature which may be unknown
     * @return {@code true} if feature is supported, {@code false} otherwise
     * @throws NullPointerException if feature is {@code null}
     * @throws RuntimeException if feature not a valid feature name
     */
    public boolean isSupported(String feature) {
        validateFeatureNameSyntax(feature);
        return features.contains(feature);
    }
    
    /**
     * Returns a new set of the features present in this object but not defined in
     * {@link #getKnownFeatures()}.
     * @return the unknown features
     */
    public Set<String> getUnknownFeatures() {
        // The set is copied first so removeAll leaves the stored features untouched.
        Set<String> unknownFeatures = new TreeSet<String>(features);
        unknownFeatures.removeAll(getKnownFeatures());
        return unknownFeatures;
    }
    
    /**
     * Returns an immutable collection of string features which are all valid.
     * @return the known features
     */
    protected abstract Set<String> getKnownFeatures();
    
    /**
     * Provides an iterable view over the string features. The iterable view
     * supports removing elements via the returned <tt>iterator</tt>.
     * @return an iterable view over the features
     */
    public Iterable<String> iterable() {
        // Each iterator is the live TreeSet iterator, so its remove changes this object.
        return features::iterator;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        else if (getClass().isInstance(obj)) {
            // Sets are compared by content only; getKnownFeatures takes no part.
            return features.equals(((AbstractFeatures) obj).features);
        }
        else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        return features.hashCode();
    }
    
    @Override
    public String toString() {
        return features.toString();
    }
    
    /**
     * addAll merges into whatever the clone already holds, so the clone should be freshly
     * constructed and empty.
     */
    protected void copyFeaturesToClone(AbstractFeatures clone) {
        clone.features.addAll(features);
    }
}
