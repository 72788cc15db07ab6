/*
 * Integration tests that run the log-config generator as a separate tool against a fresh home made
 * by ToolHomes. Each test first edits the home: the ds_logger table through TestServer.update, or
 * the secured properties file. Where a test wrote to the database, it shuts the database down
 * before ToolHomes.run. It then checks the exit code, the output and, where relevant, the rebuilt
 * conf/server/log4j2.xml.
 */
package com.torrotix.ds.tools.genlogconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;
import com.torrotix.ds.tools.ToolHomes;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class GenLogConfigToolIT {

    @Test
    void rebuildsLogConfigFileFromDatabaseSettings() throws Exception {
        Path home = ToolHomes.newHome();
        // The root logger row is named "*"; its DEBUG level must reappear on the Root element
        // checked below.
        update(home, "UPDATE ds_logger SET log_level = ? WHERE name = ?", "DEBUG", "*");
        // Adds a non-root logger tied through the subquery to the log named deployserver, so the
        // generated file must hold a Logger element for it at WARN.
        update(home, "INSERT INTO ds_logger (id, version, name, log_level, deletable, log_id_mutable, created_date,"
            + " modified_date, log_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, (SELECT id FROM ds_log WHERE name = ?))",
            "00000000-0000-0000-0000-00000000c0de", 0, "com.example.genlog", "WARN", "Y", "Y", 0L, 0L, "deployserver");
        ToolHomes.shutdownDb(home);

        ToolHomes.Result r = ToolHomes.run(home, GenLogConfigTool.class.getName());

        assertEquals(0, r.exit(), r.out());
        assertTrue(r.out().contains("Logging config file updated."), r.out());
        String xml = Files.readString(home.resolve("conf/server/log4j2.xml"));
        // The XML is matched as exact text, including the newline and six-space indent before
        // AppenderRef, so any change to the generator's layout fails this check.
        assertTrue(xml.contains("<Root level=\"DEBUG\">\n      <AppenderRef ref=\"deployserver\"/>"), xml);
        assertTrue(xml.contains("<Logger name=\"com.example.genlog\" level=\"WARN\"/>"), xml);
        // This test sets neither the deployserver.out file name nor the cleanup logger, so these
        // two checks show that fixed parts of the template survive the rebuild.
        assertTrue(xml.contains("fileName=\"../var/log/deployserver.out\""), xml);
        assertTrue(xml.contains("<Logger name=\"com.torrotix.ds.cleanup\" level=\"INFO\" additivity=\"false\">"), xml);
    }

    @Test
    void refusesSettingsWithoutRootLogger() throws Exception {
        Path home = ToolHomes.newHome();
        Path file = home.resolve("conf/server/log4j2.xml");
        String before = Files.readString(file);
        // Deleting the "*" row leaves no root logger, which the tool must reject with exit code 1.
        update(home, "DELETE FROM ds_logger WHERE name = ?", "*");
        ToolHomes.shutdownDb(home);

        ToolHomes.Result r = ToolHomes.run(home, GenLogConfigTool.class.getName());

        assertEquals(1, r.exit(), r.out());
        assertTrue(r.out().contains("IllegalLoggingConfigException: no root logger"), r.out());
        // The file must still equal its content from before the run, so a refused run leaves it
        // unwritten.
        assertEquals(before, Files.readString(file));
    }

    @Test
    void runsWithoutDatabasePassword() throws Exception {
        Path home = ToolHomes.newHome();
        Path secured = home.resolve("conf/server/secured-installed.properties");
        // In multi-line mode the pattern blanks every hibernate.connection.password line and
        // leaves the rest of the file as it was; the tool must still succeed without it.
        Files.writeString(secured, Files.readString(secured).replaceAll("(?m)^hibernate\\.connection\\.password=.*$", ""));

        ToolHomes.Result r = ToolHomes.run(home, GenLogConfigTool.class.getName());

        assertEquals(0, r.exit(), r.out());
        assertTrue(r.out().contains("Logging config file updated."), r.out());
    }

    /**
     * Runs one parameterized statement on a connection to the home's database obtained from
     * ToolHomes.db.
     */
    private static void update(Path home, String sql, Object... values) throws Exception {
        TestServer.update(ToolHomes.db(home), sql, values);
    }
}
