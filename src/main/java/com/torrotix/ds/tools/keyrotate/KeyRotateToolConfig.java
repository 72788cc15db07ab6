/*
 * Reads the tool's settings from a Properties source, by default the JVM system properties, and
 * applies a default when a property is missing or blank.
 */
package com.torrotix.ds.tools.keyrotate;

import static java.util.Objects.requireNonNull;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class KeyRotateToolConfig {
   
   private final Properties props;
   
   public KeyRotateToolConfig() {
      // Using System.getProperties() means settings are supplied as -D options on the java command
      // line.
      this(System.getProperties());
   }
   
   KeyRotateToolConfig(Properties props) {
      this.props = props;
      requireNonNull(props);
   }

   public Path getProductHome() {
      // There is no default: with product.home unset, getProp returns null, which Paths.get
      // rejects with a NullPointerException.
      return Paths.get(getProp("product.home"));
   }

   public boolean isDryRun() {
      // Defaults to true, so rows are updated only when the property is set; Boolean.parseBoolean
      // yields true only for "true" in any case, so a value such as "yes" also turns dry run off.
      return Boolean.parseBoolean(getProp("tool.dryrun", "true"));
   }

   public boolean isVerbose() {
      return Boolean.parseBoolean(getProp("tool.verbose", "false"));
   }

   public int getWorkerCount() {
      // A non-numeric value makes Integer.parseInt throw NumberFormatException rather than fall
      // back to the default.
      return Integer.parseInt(getProp("tool.workers", "2"));
   }
   
   /**
    * The maximum idle time for a database connection.
    * @return The maximum idle time in milliseconds.
    */
   public long getMaxIdleMillis() {
      // Default is 30 minutes.
      return Long.parseLong(getProp("tool.max_idle_millis", "1800000"));
   }

   /**
    * The test timeout to use for database connectivity.
    * @return The JDBC connection test timeout period in seconds.
    */
   public int getTestTimeoutSecs() {
      // Set the default to 15 seconds.
      return Integer.parseInt(getProp("tool.test_timeout_secs", "15"));
   }

   /**
    * The frequency in seconds for printing status to standard out.
    * The default is 5 seconds.
    * @return The interval to status printing in seconds.
    */
   public int getStatusIntervalSecs() {
      // Set the default to 5 seconds.
      return Integer.parseInt(getProp("tool.status_interval_secs", "5"));
   }

   /**
    * The maximum number of exec statements to run with a single database
    * connection.
    * @return The maximum exec statements per connection.
    */
   public int getMaxExecsPerConn() {
      // Set the default to 5000 exec statements.
      return Integer.parseInt(getProp("tool.max_execs_per_conn", "5000"));
   }

   private String getProp(String key) {
      return trim(props.getProperty(key));
   }
   
   private String getProp(String key, String defaultValue) {
      String val = getProp(key);
      if (val == null)
         return defaultValue;
      
      return val;
   }
   
   /**
    * Blank or whitespace-only values become null, so getProp(key, default) treats " " like an
    * unset property and returns the default.
    */
   private String trim(String val) {
      if (val != null) {
         val = val.trim();
         if (val.isEmpty())
            val = null;
      }

      return val;
   }
}
