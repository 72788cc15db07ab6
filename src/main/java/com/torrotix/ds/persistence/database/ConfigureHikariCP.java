/*
 * Rewrites Hibernate connection pool settings from c3p0 names to HikariCP names, then normalises
 * the Hikari pool size limits. Every write goes to both the system and the config Properties,
 * while reads and presence checks use only the config set. configure runs the conversion before
 * the sizing step, so sizing sees the converted values. A version marker guards the conversion, so
 * later runs only redo the sizing. parseLong returns its parsed number through the propertyValue
 * field, which is read right after a true result.
 */
package com.torrotix.ds.persistence.database;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.LongUnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigureHikariCP {

  private static final String PROVIDER_KEY = "hibernate.connection.provider_class";
  private static final String HIKARI_PROVIDER_VALUE = "org.hibernate.hikaricp.internal.HikariCPConnectionProvider";

  /**
   * A stored marker of 1 or higher means the conversion is done; raising the version number would
   * make it run again on existing configs.
   */
  private static final String ONCE_KEY = "once.configure_hikari_cp";
  private static final int ONCE_VERSION_VAL = 1;

  /**
   * Serves as the default for both pool sizes, and as the floor for the minimum idle size when the
   * maximum is at least this large.
   */
  private static final int DEFAULT_POOL_SIZE = 90;
  private static final String MIN_IDLE_KEY = "hibernate.hikari.minimumIdle";
  private static final String MAX_POOL_KEY = "hibernate.hikari.maximumPoolSize";

  private final Logger log;
  private final Properties systemProperties;
  private final Properties configProperties;
  /**
   * Holds the result of parseLong and is valid only right after that method returns true.
   */
  private long propertyValue;

  public ConfigureHikariCP(Properties systemProperties, Properties configProperties) {
    this(systemProperties, configProperties, LogManager.getLogger(ConfigureHikariCP.class));
  }

  public ConfigureHikariCP(Properties systemProperties, Properties configProperties, Logger log) {
    this.systemProperties = systemProperties;
    Objects.requireNonNull(systemProperties);
    this.configProperties = configProperties;
    Objects.requireNonNull(configProperties);
    this.log = log;
    Objects.requireNonNull(log);
  }

  public void configure() {
    configureOnce();
    configurePoolSize();
  }

  public void configurePoolSize() {
    // An absent key defaults to 90, and a value that is not an integer makes Integer.valueOf throw
    // NumberFormatException.
    int maxPoolSize = getPropertyInt(MAX_POOL_KEY, DEFAULT_POOL_SIZE);
    int minIdleSize = getPropertyInt(MIN_IDLE_KEY, DEFAULT_POOL_SIZE);

    if (maxPoolSize <= 0) {
      throw new IllegalArgumentException("invalid pool config: " + toString(minIdleSize, maxPoolSize));
    }

    // Some examples: min 100 and max 50 give min 50; min 10 and max 40 give min 40; min 20 and max
    // 120 give min 90; min 100 and max 120 are kept. So the minimum ends up equal to the maximum
    // when the maximum is below 90, and between 90 and the maximum otherwise.
    if (minIdleSize != maxPoolSize) {
      if (maxPoolSize < minIdleSize) {
        if (log.isWarnEnabled()) {
          // %3$d reuses the third argument, so the message names the value that replaces the
          // minimum.
          log.warn(String.format(
              "%s value %d was greater than the configured maximum pool size %d, using value %3$d instead.",
              MIN_IDLE_KEY, minIdleSize, maxPoolSize));
        }
        minIdleSize = maxPoolSize;
      }
      else if (maxPoolSize < DEFAULT_POOL_SIZE) {
        if (log.isWarnEnabled()) {
          log.warn(String.format(
              "%s value %d was less than the reduced maximum pool size of %d, using value %3$d instead.",
              MIN_IDLE_KEY, minIdleSize, maxPoolSize));
        }
        minIdleSize = maxPoolSize;
      }
      else if (minIdleSize < DEFAULT_POOL_SIZE) {
        if (log.isWarnEnabled()) {
          log.warn(String.format(
              "%s value %d was less than the minimum configurable size of %d, using value %3$d instead.",
              MIN_IDLE_KEY, minIdleSize, DEFAULT_POOL_SIZE));
        }
        minIdleSize = DEFAULT_POOL_SIZE;
      }
    }
    setProperty(MIN_IDLE_KEY, String.valueOf(minIdleSize));
    setProperty(MAX_POOL_KEY, String.valueOf(maxPoolSize));
  }

  public void configureOnce() {
    if (isConfigured()) {
      return;
    }

    // The marker is written before the provider check, so a config already using Hikari is marked
    // too and is not checked again.
    setConfigured();

    // When the provider is already Hikari, no c3p0 key is converted and autocommit is not changed.
    if (HIKARI_PROVIDER_VALUE.equals(getProperty(PROVIDER_KEY))) {
      return;
    }

    // convert the known c3p0 props
    convertProperty(Arrays.asList("timeout", "maxIdleTime"), "idleTimeout", minsToMillis(10), this::secsToMillis);
    convertProperty(Arrays.asList("min_size", "minPoolSize"), "minimumIdle", DEFAULT_POOL_SIZE, this::noConversion);
    convertProperty(Arrays.asList("max_size", "maxPoolSize"), "maximumPoolSize", DEFAULT_POOL_SIZE,
        this::noConversion);
    convertProperty(Arrays.asList("idle_test_period", "idleConnectionTestPeriod"), "validationTimeout",
        secsToMillis(60), this::secsToMillis);
    convertProperty(Arrays.asList("maxConnectionAge"), "maxLifetime", minsToMillis(30), this::secsToMillis);
    // checkoutTimeout is copied without conversion and defaults to 0 when absent.
    convertProperty(Arrays.asList("checkoutTimeout"), "connectionTimeout", 0L, this::noConversion);

    setProperty(PROVIDER_KEY, HIKARI_PROVIDER_VALUE);

    // disable auto commit on pooled connections
    setProperty("hibernate.connection.autocommit", "false");
  }

  private void convertProperty(List<String> c3p0Names, String hikariName, long defaultValue,
      LongUnaryOperator conversion) {
    final String hikariProp = "hibernate.hikari." + hikariName;
    // An existing Hikari key always wins, even one with an empty value, because only the key's
    // presence is checked.
    if (isPropertySet(hikariProp)) {
      return;
    }

    long hikariValue = defaultValue;
    // Names are tried in list order and the first value that parses is used. An unparsable value
    // falls through to the next name, or to the default if none remain.
    for (String c3p0Name : c3p0Names) {
      String c3p0Prop = "hibernate.c3p0." + c3p0Name;
      if (parseLong(getProperty(c3p0Prop))) {
        hikariValue = conversion.applyAsLong(propertyValue);
        break;
      }
    }
    setProperty(hikariProp, String.valueOf(hikariValue));
  }

  private boolean parseLong(String val) {
    // Blank values and the literal text null count as unset.
    if (val == null || (val=val.trim()).isEmpty() || val.equals("null")) {
      return false;
    }

    try {
      propertyValue = Long.parseLong(val);
      return true;
    }
    catch (NumberFormatException e) {
      return false;
    }
  }

  private boolean isPropertySet(String key) {
    return configProperties.containsKey(key);
  }

  private String getProperty(String key) {
    return configProperties.getProperty(key);
  }

  private <T> T getProperty(String key, Function<String,T> f, T def) {
    String value = getProperty(key);
    if (value == null) {
      return def;
    }
    return f.apply(value);
  }

  private int getPropertyInt(String key, int def) {
    return getProperty(key, Integer::valueOf, def);
  }

  private void setProperty(String key, String val) {
    systemProperties.setProperty(key, val);
    // Writing to both sets keeps the system properties and the config in step.
    configProperties.setProperty(key, val);
  }

  private long noConversion(long v) {
    return v;
  }

  private long secsToMillis(long v) {
    return TimeUnit.SECONDS.toMillis(v);
  }

  private long minsToMillis(long v) {
    return TimeUnit.MINUTES.toMillis(v);
  }

  private boolean isConfigured() {
    String once = getProperty(ONCE_KEY);
    // Blank or null marker text means not configured, and an unparsable marker becomes -1, which
    // is below the version.
    return once != null
        && !(once=once.trim()).isEmpty()
        && !once.equals("null")
        && parseOnce(once) >= ONCE_VERSION_VAL;
  }

  private void setConfigured() {
    setProperty(ONCE_KEY, String.valueOf(ONCE_VERSION_VAL));
  }

  private int parseOnce(String val) {
    try {
      return Integer.parseInt(val);
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  private String toString(int min, int max) {
    return String.format("min=%d max=%d", min, max);
  }

}
