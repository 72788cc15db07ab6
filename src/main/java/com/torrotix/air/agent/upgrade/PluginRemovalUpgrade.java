/*
 * An AgentUpgrade step that deletes every entry directly under the plugin directory, recursing
 * into subdirectories, while leaving the directory itself in place. The directory is resolved
 * through the supplier each time upgrade runs, not once in the constructor. The no-argument
 * constructor points it at "plugins" under the agent's var directory, and the other constructor
 * takes any location. Neither upgrade argument is used.
 */
package com.torrotix.air.agent.upgrade;

import com.torrotix.air.agent.AgentPathHelper;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Empties the agent's plugin cache (var/plugins) when the agent is upgraded, so each plugin is
 * fetched and unpacked again by the new version instead of reusing what the old one unpacked.
 */
public class PluginRemovalUpgrade implements AgentUpgrade {
    private static final Logger log = Logger.getLogger(PluginRemovalUpgrade.class);

    private final Supplier<Path> pluginDirectory;

    public PluginRemovalUpgrade() {
        this(() -> AgentPathHelper.create().getVarDirectory().resolve("plugins"));
    }

    public PluginRemovalUpgrade(Supplier<Path> pluginDirectory) {
        this.pluginDirectory = pluginDirectory;
    }

    /**
     * @return true when cached plugins were removed
     */
    @Override
    public boolean upgrade(String agentSourceDirPath, Properties agentProperties) throws Exception {
        Path dir = pluginDirectory.get();
        // A missing plugin directory, or a path that is a plain file, counts as nothing to do.
        if (!Files.isDirectory(dir)) {
            return false;
        }
        boolean removed = false;
        try (Stream<Path> entries = Files.list(dir)) {
            // An empty directory leaves removed false. A failed delete propagates out of upgrade:
            // entries already removed stay gone and the rest stay in place.
            for (Path entry : (Iterable<Path>) entries::iterator) {
                deleteRecursively(entry);
                removed = true;
            }
        }
        if (removed) {
            log.info("Removed cached plugins from " + dir);
        }
        return removed;
    }

    private void deleteRecursively(Path path) throws IOException {
        if (!Files.isDirectory(path)) {
            Files.delete(path);
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path d, IOException exc) throws IOException {
                // Rethrows an error from listing the directory's children instead of trying to
                // delete a directory that may still hold files.
                if (exc != null) {
                    throw exc;
                }
                Files.delete(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
