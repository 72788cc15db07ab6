/*
 * Runs the agent in non-compact mode on top of CompactAgentWorker. It supplies a control adapter
 * that forwards shutdown, restart and upgrade requests to the WorkerImplLauncher singleton. The
 * create() factory builds one AgentPathHelper and shares it between the adapter and the worker.
 * The worker reports itself as not compact, takes compact capability from the compact migration
 * helper and uses the legacy upgrade jar. During cleanup it deletes older monitor jars, but only
 * when the monitor jar's manifest refers to log4j-api.jar.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.upgrade.OSHelper;
import com.torrotix.air.mw.worker.Worker;
import com.torrotix.air.mw.worker.WorkerImplLauncher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class NonCompactAgentWorker extends CompactAgentWorker implements Worker {
    /**
     * A relative path, so it resolves against the process working directory. awaitShutdown treats
     * the file's appearance as the shutdown signal.
     */
    private final static File OBSOLETE_SHUTDOWN_FILE = new File("shutdownFile");
    
    static class AgentControlAdapter implements AgentControl, CompactMigratable {
        private final AgentPathHelper agentPathHelper;
        /**
         * Makes sure only the first awaitShutdown call on this adapter deletes the file. Later
         * calls then cannot remove a file that has already been created to signal shutdown.
         */
        private final AtomicBoolean shutdownFileDeletedOnce;
        
        AgentControlAdapter(final AgentPathHelper agentPathHelper) {
            this.agentPathHelper = Objects.requireNonNull(agentPathHelper);
            this.shutdownFileDeletedOnce = new AtomicBoolean();
        }
        
        @Override
        public String getVersion() {
            return AgentVersion.getInstance().getVersion();
        }
        
        @Override
        public void shutdown() {
            WorkerImplLauncher.getInstance().shutdown();
        }

        @Override
        public void restart() {
            WorkerImplLauncher.getInstance().restart();
        }

        @Override
        public void upgrade() {
            WorkerImplLauncher.getInstance().upgrade();
        }
        
        @Override
        public void awaitShutdown() {
            // getAndSet is atomic, so when several threads call this concurrently, only one of
            // them performs the delete.
            if (! this.shutdownFileDeletedOnce.getAndSet(true)) {
                //explicitly remove file before starting to monitor
                OBSOLETE_SHUTDOWN_FILE.delete();
            }
            
            try {
                // Polls every 3 seconds with no timeout and returns as soon as the file exists.
                while (! OBSOLETE_SHUTDOWN_FILE.exists()) {
                    Thread.sleep(3000);
                }
            }
            catch (final InterruptedException e) {
                // Restores the interrupt flag and returns early, even though the file has not
                // appeared.
                Thread.currentThread().interrupt();
            }
        }
        
        @Override
        public void migrateToCompact() throws IOException {
            // Files.createFile throws FileAlreadyExistsException if the marker already exists. In
            // that case the exception propagates and upgrade() is not reached.
            Files.createFile(this.agentPathHelper.getRequestCompactMigrationMarkerFile());
            upgrade();
        }
    }
    
    public static NonCompactAgentWorker create() {
        final AgentPathHelper agentPathHelper = AgentPathHelper.create();
        return new NonCompactAgentWorker(
            new AgentControlAdapter(agentPathHelper),
            agentPathHelper,
            new OSHelper(),
            new InstalledPropertiesHelper());
    }
    
    NonCompactAgentWorker(
        final AgentControlAdapter agentControlAdapter,
        final AgentPathHelper agentPathHelper,
        final OSHelper osHelper,
        final InstalledPropertiesHelper installedPropertiesHelper) {
        
        super(agentControlAdapter, agentPathHelper, osHelper, installedPropertiesHelper);
    }
    
    @Override
    public void setArguments(final List<String> arguments) {
        //intentionally ignored
    }
    
    @Override
    protected boolean isCompact() {
        return false;
    }
    
    @Override
    protected boolean isCompactCapable() throws IOException, InterruptedException {
        return getCompactMigrationHelper().isCompactCapable();
    }
    
    @Override
    protected Path getUpgradeFile() {
        return getAgentPathHelper().getLegacyUpgradeJarFile();
    }
    
    @Override
    protected void removeObsoleteMonitorWorkerFiles() throws IOException {
        final Path monitorDir = getAgentPathHelper().getMonitorDirectory();
        
        final Path monitorJar = monitorDir.resolve("air-monitor.jar");
        
        final Path oldLog4jJar = monitorDir.resolve("log4j.jar");
        
        // The cheap file check runs first, so the monitor jar's manifest is opened only when the
        // old log4j.jar is actually present.
        if (Files.isRegularFile(oldLog4jJar) && isUsingLog4j2(monitorJar)) {
            //only spend effort removing the log4j 1.2 jars when the newer version is being used
            
            silentlyDeleteFile(oldLog4jJar);
            
            silentlyDeleteFile(monitorDir.resolve("CommonsUtil.jar"));
            
            silentlyDeleteFile(monitorDir.resolve("air-diagnostics.jar"));
        }
    }
    
    /**
     * Failures are logged at debug level and swallowed, so one file that cannot be deleted does
     * not stop removal of the others.
     */
    private void silentlyDeleteFile(final Path path) {
        try {
            Files.deleteIfExists(path);
        }
        catch (final Exception e) {
            getLog().debug(String.format("Cannot remove file: path=[%s]", path), e);
        }
    }
    
    /**
     * Returns true only when the jar has a manifest with a Class-Path attribute containing the
     * substring log4j-api.jar. A missing or unreadable jar gives false, so no files are deleted.
     */
    private boolean isUsingLog4j2(final Path monitorJar) {
        try {
            try (final JarFile jar = new JarFile(monitorJar.toFile())) {
                final Manifest manifest;
                final String classpath;
                
                return (manifest = jar.getManifest()) != null &&
                        (classpath = manifest.getMainAttributes().getValue("Class-Path")) != null &&
                        classpath.contains("log4j-api.jar");
            }
        }
        catch (final IOException e) {
            getLog().debug(String.format("Cannot access monitor jar manifest: path=[%s]", monitorJar), e);
            return false;
        }
    }
}
