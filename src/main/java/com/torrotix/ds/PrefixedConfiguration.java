/*
 * Routes JAAS login-configuration lookups by name. Each name goes to the configuration registered
 * under the longest prefix it starts with, or to the base configuration when none match. The
 * prefix list is re-sorted by descending length after each new prefix, so a lookup is a linear
 * scan that stops at the first hit.
 */
package com.torrotix.ds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * This Configuration subclass provides prefix-based selection of different
 * Configuration implementations to use when asked to provide AppConfigurations.
 * When asked to provide an AppConfiguration for a given key, the configuration
 * uses a base configuration or a configuration associated with an added prefix
 * to return the AppConfigurations. The configuration with the longest
 * prefix-match will be used. Any configurations associated with shorter
 * matching prefixes will be ignored.
 */
public class PrefixedConfiguration extends Configuration {
   /**
    * The base configuration used for this configuration.
    */
   private final Configuration baseConfig;

   /**
    * A map that maps a prefix to a configuration.
    */
   private final Map <String, Configuration> configurations;
   
   /**
    * A list of prefixes in order from longest to shortest.
    */
   private final List <String> prefixesLongestToShortest;

   /**
    * Constructs a new configuration that delegates to the configuration by 
    * default.
    * @param config the default configuration.
    * @throws IllegalArgumentException if the configuration argument is null.
    */
   public PrefixedConfiguration(Configuration config) {
      if (config == null) {
         throw new IllegalArgumentException("Configuration must not be null.");
      }
      this.baseConfig = config;
      this.configurations = new HashMap <String, Configuration> ();
      this.prefixesLongestToShortest = new ArrayList <String> ();
   }

   /**
    * Adds a new configuration to delegate to if the app config key matches
    * the given prefix.
    * @param prefix the prefix to match.
    * @param config the configuration to delegate the matching AppConfig keys.
    * @throws IllegalArgumentException if the prefix is null or empty, or the
    * configuration is null.
    */
   public void addConfiguration(String prefix, Configuration config) {
      if (prefix == null || prefix.length() == 0) {
         throw new IllegalArgumentException("Prefix must be non-empty.");
      }
      if (config == null) {
         throw new IllegalArgumentException("Configuration must not be null.");
      }
      // put returns null only for a prefix not seen before. Adding an existing prefix again just
      // swaps its configuration and leaves the list alone, so the list never holds duplicates.
      if (this.configurations.put (prefix, config) == null) {
         this.prefixesLongestToShortest.add(prefix);
         // Sorts by length, longest first. Two different prefixes of the same length can never
         // both start the same name, so their order relative to each other does not matter.
         this.prefixesLongestToShortest.sort(
               ((a,b) -> (-Integer.compare(a.length(), b.length()))));
      }
   }

   @Override
   public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
      Configuration configuration = 
            this.getConfigurationWithLongestMatchingPrefix(name);
      // The chosen configuration receives the full name unchanged; the matched prefix is not
      // stripped off.
      AppConfigurationEntry[] entries = configuration.getAppConfigurationEntry(name);
      return entries;
   }
   
   /**
    * @param name a key to match to a configuration.
    * @return the configuration with the longest matching prefix or the base
    * configuration if none match.
    */
   private Configuration getConfigurationWithLongestMatchingPrefix(String name) {
      // Example: with prefixes "app" and "app.web", the name "app.web.login" gets the app.web
      // configuration, "app.x" gets the app configuration, and "other" falls through to the base
      // configuration.
      for (String prefix: this.prefixesLongestToShortest) {
         if (name.startsWith(prefix)) {
            return this.configurations.get(prefix);
         }
      }
      return this.baseConfig;
   }
}
