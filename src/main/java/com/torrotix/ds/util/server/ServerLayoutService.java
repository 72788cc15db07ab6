/*
 * Works out once the absolute locations of the server's files and directories, from an install
 * root and a set of properties. Binaries, Tomcat config, installed properties and server logs sit
 * under the root. Patches, logs, keystores, plugins, the codestation repository and the database
 * sit under an appdata directory. Appdata equals the root unless the server.appdata.dir property
 * names another place, which the constructor then creates. All fields are final and filled in the
 * constructor, so the getters hand back precomputed paths, and one shared instance is published
 * with setInstance and read through getInstance.
 */
package com.torrotix.ds.util.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

public class ServerLayoutService
{
   /**
    * Property key read by initAppdataDir; a non-blank value moves every appdata-based path.
    */
   public static final String HA_DIR = "server.appdata.dir";

   public static final Path STANDARD_ROOT = Path.of("..");

   /**
    * Volatile so an instance set by one thread is seen by readers in others without locking; it is
    * never created here on demand.
    */
   private static volatile ServerLayoutService instance;

   private final Path rootDir;
   private final Properties props;

   private final Path binDir;

   private final Path installedPropertiesFile;
   private final Path installedVersionFile;
   private final Path tomcatConfDir;
   private final Path ibmLicenseLogFile;

   private final Path appdataDir;
   private final Path patchesDir;
   private final Path agentsLogsDir;
   private final Path serverLogsDir;
   private final Path serverHaLogsDir;
   private final Path artifactRepositoryDir;
   private final Path loggingConfigFile;
   private final Path defaultClientCertFile;
   private final Path defaultServerCertFile;
   private final Path pluginRepoDir;
   private final Path commandPluginStageDir;
   private final Path sourcePluginStageDir;
   private final Path statusPluginRepoDir;
   private final Path codestationStageDir;
   private final Path codestationBlobDir;
   private final Path derbyHomeDir;
   private final Path notificationTemplateDir;
   private final Path docLinkOverrideFile;

   private final Path appdataInstalledVersionFile;

   public static void setInstance(ServerLayoutService sls)
   {
      instance = sls;
   }

   /**
    * @return The current runtime instance, or null if not set yet.  Will never block, may return stale data.
    */
   public static ServerLayoutService getInstance()
   {
      return instance;
   }

   public ServerLayoutService(Path rootDir, Properties props)
   {
      // Made absolute and normalized first, because every root path below is resolved from it and
      // initAppdataDir may fall back to it; a root of 'x/../server' becomes '<working
      // dir>/server'.
      this.rootDir = sanitize(rootDir);
      this.props = Objects.requireNonNull(props);

      // Must follow the two assignments above, because initAppdataDir reads props and may return
      // rootDir; every appdata-derived path below depends on it.
      this.appdataDir = initAppdataDir();

      final Path localConfDir = this.rootDir.resolve("conf");
      final Path localConfServerDir = localConfDir.resolve("server");
      this.binDir = this.rootDir.resolve("bin");

      // Server logs stay under the root even when appdata moves, unlike agentsLogsDir and
      // serverHaLogsDir.
      this.serverLogsDir = this.rootDir.resolve(Path.of("var", "log"));

      // Files in the root dir
      this.installedPropertiesFile = localConfServerDir.resolve("installed.properties");
      // Both this and appdataInstalledVersionFile are conf/installed.version; they name the same
      // file only when appdata equals the root.
      this.installedVersionFile = localConfDir.resolve("installed.version");
      this.tomcatConfDir = this.rootDir.resolve(Path.of("opt", "tomcat", "conf"));
      this.ibmLicenseLogFile = localConfServerDir.resolve("RCL_Log_Config.txt");
      this.defaultClientCertFile = localConfServerDir.resolve("s2s-client-identity.keystore");

      final Path appdataConfDir = appdataDir.resolve("conf");
      final Path appdataConfServerDir = appdataConfDir.resolve("server");
      final Path appdataVarDir = appdataDir.resolve("var");
      final Path appdataVarPluginsDir = appdataVarDir.resolve("plugins");
      final Path codestationRepoDir = appdataVarDir.resolve("repository");

      this.patchesDir = appdataDir.resolve("patches");
      this.agentsLogsDir = appdataDir.resolve("logs");
      this.serverHaLogsDir = agentsLogsDir.resolve("server");

      // Same location as codestationRepoDir, whose stage and blob subdirectories are exposed
      // separately below.
      this.artifactRepositoryDir = appdataVarDir.resolve("repository");
      this.loggingConfigFile = appdataConfServerDir.resolve("log4j2.xml");
      this.defaultServerCertFile = appdataConfDir.resolve("server.keystore");
      this.pluginRepoDir = appdataVarPluginsDir.resolve(Path.of("command", "repo"));
      // resolveSibling replaces the last element, giving var/plugins/command/stage beside
      // command/repo.
      this.commandPluginStageDir = this.pluginRepoDir.resolveSibling("stage");
      this.sourcePluginStageDir = appdataVarPluginsDir.resolve(Path.of("source", "stage"));
      this.statusPluginRepoDir = appdataVarPluginsDir.resolve(Path.of("status", "repo"));
      this.derbyHomeDir = appdataVarDir.resolve("db");
      this.notificationTemplateDir = appdataConfServerDir.resolve("notification-templates");
      this.docLinkOverrideFile = appdataConfServerDir.resolve("getting-started-custom-urls.properties");
      this.codestationStageDir = codestationRepoDir.resolve("stage");
      this.codestationBlobDir = codestationRepoDir.resolve("blob");

      this.appdataInstalledVersionFile = appdataConfDir.resolve("installed.version");
   }

   /**
    * Package-private, unlike the other getters.
    */
   Path getRootDir()
   {
      return rootDir;
   }

   Path getAppdataDir()
   {
      return appdataDir;
   }

   public Path getBinDir()
   {
      return binDir;
   }

   public Path getInstalledPropertiesFile()
   {
      return installedPropertiesFile;
   }

   public Path getInstalledVersionFile()
   {
      return installedVersionFile;
   }

   public Path getTomcatConfDir()
   {
      return tomcatConfDir;
   }

   public Path getIbmLicenseLogFile()
   {
      return ibmLicenseLogFile;
   }

   public Path getPatchesDir()
   {
      return patchesDir;
   }

   public Path getAgentsLogsDir()
   {
      return agentsLogsDir;
   }

   public Path getServerHaLogsDir()
   {
      return serverHaLogsDir;
   }

   public Path getServerLogsDir()
   {
      return serverLogsDir;
   }

   public Path getArtifactRepositoryDir()
   {
      return artifactRepositoryDir;
   }

   public Path getLoggingConfigFile()
   {
      return loggingConfigFile;
   }

   public Path getDefaultClientCertFile()
   {
      return defaultClientCertFile;
   }

   public Path getDefaultServerCertFile()
   {
      return defaultServerCertFile;
   }

   public Path getPluginRepoDir()
   {
      return pluginRepoDir;
   }

   public Path getCommandPluginStageDir()
   {
      return commandPluginStageDir;
   }

   public Path getSourcePluginStageDir()
   {
      return sourcePluginStageDir;
   }

   public Path getStatusPluginRepoDir()
   {
      return statusPluginRepoDir;
   }

   public Path getCodestationStageDir()
   {
      return codestationStageDir;
   }

   public Path getCodestationBlobDir()
   {
      return codestationBlobDir;
   }

   public Path getDerbyHomeDir()
   {
      return derbyHomeDir;
   }

   public Path getNotificationTemplateDir()
   {
      return notificationTemplateDir;
   }

   public Path getDocLinkOverrideFile()
   {
      return docLinkOverrideFile;
   }

   public Path getAppdataInstalledVersionFile()
   {
      return appdataInstalledVersionFile;
   }

   /**
    * A set property wins: its directory is created if absent, with no error if it already exists.
    * An IOException is rethrown unchecked, so the constructor fails rather than using a missing
    * directory. Without the property, appdata is the root itself.
    */
   private Path initAppdataDir()
   {
      Path path = getPathProperty(HA_DIR);
      if( path != null )
      {
         try
         {
            Files.createDirectories(path);
            return path;
         } catch (IOException e)
         {
            throw new UncheckedIOException(e);
         }
      }
      return rootDir;
   }

   private Path getPathProperty(String name)
   {
      String p = props.getProperty(name);
      // Blank or whitespace-only values count as unset, so the caller falls back to the root.
      if (p != null && !(p = p.trim()).isEmpty())
      {
         p = p.replace('/', File.separatorChar)
               .replace('\\', File.separatorChar);

         return sanitize(Path.of(p));
      }
      return null;
   }

   /**
    * toAbsolutePath resolves a relative path against the current working directory, then normalize
    * removes '.' and 'name/..' segments; symbolic links are not resolved.
    */
   private static Path sanitize(Path f)
   {
      return f.toAbsolutePath().normalize();
   }
}
