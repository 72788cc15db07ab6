/*
 * Streams a diagnostics zip archive as a JAX-RS response body. write() opens a zip over the
 * response stream and keeps it in a field that every add helper writes into, so the helpers are
 * only valid during write(). It adds server files and whole directories, log files, settings and
 * logging config rendered as text, and JSON reports from DiagnosticFactory. Missing files and
 * directories are skipped silently. Failures while loading settings or building reports become
 * IOException, which ends the stream. Every entry sits under one root folder named from the
 * construction time.
 */
package com.torrotix.ds.subsys.system;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.audit.RequestAuditEntry;
import com.torrotix.ds.util.ha.HaLoggingHelper;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.ds.web.rest.logs.NonPIIRequestAuditEntryOutputType;
import com.torrotix.ds.web.rest.logs.RequestAuditEntryResource;
import com.torrotix.ds.web.rest.system.SystemConfigurationResource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

public class DiagnosticStreamingOutput implements StreamingOutput {
    private final ServerLayoutService serverLayoutService;
    private final String zipRootDirName;
    private final HaLoggingHelper haLoggingHelper;
    private final DiagnosticFactory diagnosticFactory;
    private final SystemConfiguration systemConfiguration;
    private final SystemConfigurationResource systemConfigurationResource;

    /**
     * Set at the start of write() and shared by all helpers, so one instance must not run write()
     * on two threads at once.
     */
    private ZipArchiveOutputStream outputStream;

    /**
     * Production wiring built from the singletons and the factory lookup.
     */
    public DiagnosticStreamingOutput() {
         this(ServerLayoutService.getInstance(),
              new HaLoggingHelper.HaLoggingHelperFactory().createHaLoggingHelper(),
              FactoryLookup.getDiagnosticFactory(),
              new SystemConfigurationResource(),
              SystemConfiguration.getInstance());
    }

    /**
     * Package-private so collaborators can be injected; each must be non-null.
     */
    DiagnosticStreamingOutput(ServerLayoutService serverLayoutService,
            HaLoggingHelper haLoggingHelper,
            DiagnosticFactory diagnosticFactory,
            SystemConfigurationResource systemConfigurationResource,
            SystemConfiguration systemConfiguration) {
        this.serverLayoutService = serverLayoutService;
        Objects.requireNonNull(serverLayoutService);

        this.haLoggingHelper = haLoggingHelper;
        Objects.requireNonNull(haLoggingHelper);

        this.diagnosticFactory = diagnosticFactory;
        Objects.requireNonNull(diagnosticFactory);

        this.systemConfiguration = systemConfiguration;
        Objects.requireNonNull(systemConfiguration);

        this.systemConfigurationResource = systemConfigurationResource;
        Objects.requireNonNull(systemConfigurationResource);

        // Computed once at construction, in the form diagnostics-yyyyMMdd-HHmm, so every entry and
        // getFilename() use the same name even if writing crosses a minute.
        zipRootDirName = "diagnostics-" +
                         new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date());
    }

    @Override
    public void write(OutputStream out) throws IOException {
        // Closing the zip when the block ends finishes the archive; an exception from any step
        // leaves it incomplete.
        try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out)) {
            outputStream = zos;

            Path bin = serverLayoutService.getBinDir();
            Path tomcatConf = serverLayoutService.getTomcatConfDir();

            // addFile skips paths that are not regular files, so scripts missing on one platform
            // are simply left out.
            addFile(bin.resolve("classpath.conf"), "bin");
            addFile(bin.resolve("set_env.cmd"), "bin");
            addFile(bin.resolve("set_env"), "bin");
            // Adds every file directly in bin that matches hs_err_pid*; if bin does not exist,
            // nothing is added.
            addFileGlob(bin, "hs_err_pid*", "bin");

            addLogFiles();

            addFile(serverLayoutService.getInstalledVersionFile(), "conf");
            addFile(serverLayoutService.getInstalledPropertiesFile(), "conf/server");

            // Entries are written in this order, and a failure here stops all later entries from
            // being written.
            addString(getSystemSettings(), "conf/systemSettings.json");
            addString(getLoggingConfig(), "conf/log4j2.xml");


            addFile(tomcatConf.resolve("server.xml"), "opt/tomcat/conf");
            addFile(tomcatConf.resolve("web.xml"), "opt/tomcat/conf");

            // Copies the patches tree recursively, keeping subdirectory names in the entry path.
            addDir(serverLayoutService.getPatchesDir(), "patches");

            // add output from diagnostics
            addString(getRecordCount(), "diagnostics/recordCounts.json");
            addString(getLongestRequests(), "diagnostics/longestRequests.json");
            addString(getLatestRequests(), "diagnostics/latest5000Requests.json");
            addString(getDatabaseLatencyDiagnostics(), "diagnostics/databaseLatency.json");

            // IBM license file goes to conf/server
            if(systemConfiguration.isIBMServer()) {
                // Added only on IBM servers, next to the installed properties file.
                addFile(serverLayoutService.getIbmLicenseLogFile(), "conf/server");
            }
        }
    }

    String getZipRootDirName() {
        return zipRootDirName;
    }

    public String getFilename() {
        return getZipRootDirName() + ".zip";
    }

    /**
     * openDir returns null for a missing directory, and try-with-resources accepts a null resource
     * without calling close.
     */
    private void addFileGlob(Path path, String glob, String location) throws IOException {
        try (DirectoryStream<Path> ds = openDir(path, glob)) {
            if (ds != null) {
                for (Path p : ds) {
                    addFile(p, location);
                }
            }
        }
    }

    /**
     * The entry name is root/location/fileName, e.g. a file set_env with location bin becomes
     * diagnostics-…/bin/set_env. Null paths, directories and missing files are ignored.
     */
    private void addFile(Path file, String location) throws IOException {
        if (file != null && Files.isRegularFile(file)) {
            outputStream.putArchiveEntry(new ZipArchiveEntry(
                    zipRootDirName + "/" + location + "/" + file.getFileName()));
            Files.copy(file, outputStream);
            outputStream.closeArchiveEntry();
        }
    }

    /**
     * Recurses into subdirectories, adding each level to location, so a/b.txt under patches is
     * stored under patches/a.
     */
    private void addDir(Path directory, String location) throws IOException {
        try (DirectoryStream<Path> ds = openDir(directory)) {
            if (ds != null) {
                for (Path p : ds) {
                    if (Files.isDirectory(p)) {
                        addDir(p, location + "/" + p.getFileName());
                    }
                    else {
                        addFile(p, location);
                    }
                }
            }
        }
    }

    /**
     * A missing directory gives null instead of an exception; other I/O errors still propagate.
     */
    private DirectoryStream<Path> openDir(Path path) throws IOException {
        try {
            return Files.newDirectoryStream(path);
        }
        catch (NoSuchFileException e) {
            return null;
        }
    }

    private DirectoryStream<Path> openDir(Path path, String glob) throws IOException {
        try {
            return Files.newDirectoryStream(path, glob);
        }
        catch (NoSuchFileException e) {
            return null;
        }
    }

    /**
     * Writes the text as one UTF-8 entry at root/name.
     */
    private void addString(String text, String name) throws IOException {
        outputStream.putArchiveEntry(new ZipArchiveEntry(zipRootDirName + "/" + name));
        IO.writeText(outputStream, text, StandardCharsets.UTF_8);
        outputStream.closeArchiveEntry();
    }


    private void addLogFiles() throws IOException {
        addDir(serverLayoutService.getServerLogsDir(), "logs");

        if (haLoggingHelper.isHaLoggingEnabled()) {
            // The HA helper writes its own entries directly into the same zip stream, so it must
            // run while the stream is open and no entry is pending.
            haLoggingHelper.addAllServerLogFilesToZip(outputStream);
        }

    }

    private String getSystemSettings() throws IOException {
        try {
            // Indented by 2 spaces for readability.
            return systemConfigurationResource.getSystemConfiguration().toString(2);
        }
        catch (Exception e) {
            throw new IOException("Failed to load system settings", e);
        }
    }

    private String getLoggingConfig() throws IOException {
        try {
            return systemConfiguration.getLog4JConfiguration();
        }
        catch (Exception e) {
            throw new IOException("Failed to load log4j configuration", e);
        }
    }

    private String getRecordCount() throws IOException {
        // Runs outside the try, so only JSON serialisation errors are wrapped here;
        // getRecordCounts itself logs and skips per-entity failures.
        JSONArray recordCounts = diagnosticFactory.getRecordCounts();
        try {
            return recordCounts.toString(2);
        }
        catch (JSONException e) {
            throw new IOException("Failed to convert json to string", e);
        }
    }

    private String getLatestRequests() throws IOException {
        // Fetching runs outside the try, so database errors propagate unwrapped while formatting
        // errors become IOException.
        List<RequestAuditEntry> latestResults = diagnosticFactory.getLatestAPIRequests();
        try {
            JSONArray latestRequestsJson = new RequestAuditEntryResource().toJSON(latestResults,
                    new JSONOutputFormatter[]{NonPIIRequestAuditEntryOutputType.INSTANCE});
            return latestRequestsJson.toString(2);
        }
        catch (Exception e) {
            throw new IOException("Failed to get latest request results", e);
        }
    }

    private String getLongestRequests() throws IOException {
        // As with the latest requests, only formatting and serialisation errors are wrapped.
        List<RequestAuditEntry> longestResults = diagnosticFactory.getLongestAPIRequests();

        try {
            JSONArray longestRequestsJson = new RequestAuditEntryResource().toJSON(longestResults,
                    new JSONOutputFormatter[]{NonPIIRequestAuditEntryOutputType.INSTANCE});
            return longestRequestsJson.toString(2);
        }
        catch (Exception e) {
            throw new IOException("Failed to get longest request results", e);
        }
    }

    private String getDatabaseLatencyDiagnostics() throws IOException {
        try {
            // Here the database run is inside the try, so any failure, including session errors,
            // becomes IOException.
            DatabaseLatencyDiagnostic.LatencyResult result = diagnosticFactory.getDatabaseLatencyDiagnosticResult();
            return result.toJSON().toString(2);
        }
        catch (Exception e) {
            throw new IOException("Failed to get database latency results", e);
        }
    }

}
