/*
 * Runs CSOrphanScanTool as a separate process on a fresh installed home and checks a dry run and
 * then a moving run. Four blobs are laid out under blob/data: a metadata blob listing one item
 * that names the referenced blob, the referenced blob, an orphan, and a fresh blob. The metadata
 * blob is reached from the database through a ds_cspointer row whose version_id is the id of an
 * inserted ds_java_package row. The database must be shut down before the tool starts, because the
 * test opens it embedded.
 */
package com.torrotix.ds.tools.csorphanscan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.AggregateItemMeta;
import com.torrotix.codestation2.common.aggregate.ItemTableRW;
import com.torrotix.ds.tools.ToolHomes;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CSOrphanScanToolIT {

    @Test
    void listsThenMovesUnreferencedBlobsToOrphans() throws Exception {
        Path home = ToolHomes.newHome();
        Path data = home.resolve("var/repository/blob/data");
        Path meta = blob(data, UUID.randomUUID());
        Path referenced = blob(data, UUID.randomUUID());
        Path orphan = blob(data, UUID.randomUUID());
        // fresh keeps its current modification time and is not referenced, yet it is expected to
        // stay, so only the aged orphan should be picked.
        Path fresh = blob(data, UUID.randomUUID());
        ItemTableRW table = new ItemTableRW();
        AggregateItem item = new AggregateItem(AggregateItemMeta.TYPE_FILE, "app/file.txt");
        item.setDataFileName(referenced.getFileName().toString());
        table.put(item);
        try (OutputStream out = Files.newOutputStream(meta)) {
            table.write(out);
        }
        for (Path old : List.of(meta, referenced, orphan)) {
            // 3_600_000 ms is one hour, so these three blobs are an hour old.
            Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - 3_600_000));
        }
        // The same id serves as the package id and as the pointer's version_id, which ties the
        // pointer to an existing package row.
        String versionId = UUID.randomUUID().toString();
        try (Connection c = ToolHomes.db(home);
             PreparedStatement pkg = c.prepareStatement("INSERT INTO ds_java_package (id, cpu, pkg_format, name, os,"
                 + " java_version) VALUES (?, 'x86_64', 'tar.gz', 'orphan-scan-it', 'linux', '17')");
             PreparedStatement ps = c.prepareStatement("INSERT INTO ds_cspointer (version_id, blob_id) VALUES (?, ?)")) {
            pkg.setString(1, versionId);
            pkg.executeUpdate();
            ps.setString(1, versionId);
            ps.setString(2, meta.getFileName().toString());
            ps.executeUpdate();
        }
        // The embedded connection must be closed before the tool's own JVM opens the same
        // database.
        ToolHomes.shutdownDb(home);
        Path list = home.resolve("var/temp/orphans.txt");

        // tool.dryrun is not set here, and the test expects this run only to list orphans and move
        // nothing.
        ToolHomes.Result dry = ToolHomes.run(home, CSOrphanScanTool.class.getName(), "tool.orphanlist=" + list);
        assertEquals(0, dry.exit(), dry.out());
        assertTrue(dry.out().contains("ORPHANS     : 1 "), dry.out());
        assertTrue(dry.out().contains("No orphaned blobs relocated (dry run)."), dry.out());
        // The list must hold exactly one line, the orphan's full path.
        assertEquals(List.of(orphan.toString()), Files.readAllLines(list));
        assertTrue(Files.exists(orphan));

        ToolHomes.Result r = ToolHomes.run(home, CSOrphanScanTool.class.getName(), "tool.dryrun=false");
        assertEquals(0, r.exit(), r.out());
        Path orphans = home.resolve("var/repository/blob/orphans");
        assertTrue(r.out().contains("Orphaned blobs relocated: " + orphans), r.out());
        assertFalse(Files.exists(orphan));
        // The moved blob keeps its path relative to data, for example data/ab/<uuid> becomes
        // orphans/ab/<uuid>.
        assertTrue(Files.exists(orphans.resolve(data.relativize(orphan))));
        for (Path kept : List.of(meta, referenced, fresh)) {
            assertTrue(Files.exists(kept), kept + " was moved");
        }
    }

    private static Path blob(Path data, UUID id) throws Exception {
        String name = id.toString();
        // The first two characters of the UUID become the subdirectory name.
        Path file = data.resolve(name.substring(0, 2)).resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "blob " + name);
        return file;
    }
}
