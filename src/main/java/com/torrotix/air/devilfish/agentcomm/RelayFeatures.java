/*
 * Holds a sorted set of relay feature names and reports which of them are outside a fixed set of
 * known features. Names are syntax-checked on add, remove and lookup, so a malformed name throws
 * instead of silently being absent. Because the set is a TreeSet, iteration, toString and equality
 * do not depend on insertion order.
 */
package com.torrotix.air.devilfish.agentcomm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class RelayFeatures implements Cloneable {

   /**
    * Support COMM-2017 protocol.
    */
   public static final String COMM_2017 = "comm-2017";

   /**
    * Accepts "comm-2017" (words "comm" and "2017") but rejects "Comm", "comm-", "-comm" and
    * "comm--2017".
    */
   private static final Pattern featureSyntax = Pattern.compile(
      "[a-z0-9]+(-[a-z0-9]+)*"
   );

   private static final Set<String> knownFeatures;
   static {
      List<String> kf = new ArrayList<>();
      // Known names pass the same check, so a malformed constant makes class initialization fail.
      kf.add(validateFeatureNameSyntax(COMM_2017));
      knownFeatures = Collections.unmodifiableSortedSet(new TreeSet<>(kf));
   }

   private final SortedSet<String> features;

   private static String validateFeatureNameSyntax(String feature) {
      // getClass throws NullPointerException on null before matching.
      feature.getClass();
      if (!featureSyntax.matcher(feature).matches()) {
         throw new RuntimeException("illegal feature name: " + feature);
      }
      return feature;
   }

   public RelayFeatures() {
      features = new TreeSet<>();
   }

   public RelayFeatures(String... features) {
      this();
      for (String f : features) {
         addFeature(f);
      }
   }

   public void addFeature(String feature) {
      validateFeatureNameSyntax(feature);
      this.features.add(feature);
   }

   public void removeFeature(String feature) {
      validateFeatureNameSyntax(feature);
      this.features.remove(feature);
   }

   public void clearFeatures() {
      this.features.clear();
   }

   public boolean isSupported(String feature) {
      validateFeatureNameSyntax(feature);
      return this.features.contains(feature);
   }

   /**
    * @return a Set of the features that are not known to this package.
    */
   public Set<String> getUnknownFeatures() {
      // Works on a copy so the held set is untouched; for example {comm-2017, x-y} yields {x-y}.
      Set<String> unknownFeatures = new TreeSet<>(features);
      unknownFeatures.removeAll(knownFeatures);
      return unknownFeatures;
   }

   /**
    * Returns the held set itself, not a copy.
    */
   public Iterable<String> iterable() {
      return features;
   }

   public boolean equals(Object obj) {
      if (obj instanceof RelayFeatures) {
         return this.features.equals(
             ((RelayFeatures) obj).features
         );
      }
      else {
         return false;
      }
   }

   public int hashCode() {
      return this.features.hashCode();
   }

   public String toString() {
      return this.features.toString();
   }

   @Override
   public RelayFeatures clone() {
      // Builds a new instance rather than calling super.clone, so the copy gets its own TreeSet
      // and later changes to either do not reach the other.
      RelayFeatures clone = new RelayFeatures();
      clone.features.addAll(this.features);
      return clone;
   }
}
