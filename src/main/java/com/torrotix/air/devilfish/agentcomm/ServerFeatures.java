/*
 * Gives the base class a known-feature set that holds only plugin-list-ver, and a clone that keeps
 * the ServerFeatures type.
 */
package com.torrotix.air.devilfish.agentcomm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ServerFeatures extends AbstractFeatures {

   /**
    * Support plugin list versions.
    */
   public static final String PLUGIN_LIST_VER = "plugin-list-ver";

   private static final Set<String> knownFeatures;
   static {
      List<String> kf = new ArrayList<>();
      kf.add(validateFeatureNameSyntax(PLUGIN_LIST_VER));
      knownFeatures = Collections.unmodifiableSortedSet(new TreeSet<>(kf));
   }

   public ServerFeatures() {
      super();
   }

   public ServerFeatures(String... features) {
      super(features);
   }

   @Override
   protected Set<String> getKnownFeatures() {
      return knownFeatures;
   }

   @Override
   public ServerFeatures clone() {
      // Builds a fresh ServerFeatures for the base class to copy names into, so the clone keeps
      // the subclass type.
      ServerFeatures clone = new ServerFeatures();
      copyFeaturesToClone(clone);
      return clone;
   }
}
