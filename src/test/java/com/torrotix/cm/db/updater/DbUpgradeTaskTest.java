/*
 * Runs the upgrade and rollback Ant tasks in-process against an embedded Derby database created
 * fresh for each test. Before each test, the database gets an empty version table. The temp
 * directory gets a build file, an r1 change set and the l1 library that r1 refers to; r1 mixes
 * SQL, Java, Groovy and a library reference. ant() configures a Project from the build file and
 * returns its captured log, and versions() and rows() read the database state afterwards. After
 * each test the database is shut down.
 */
package com.torrotix.cm.db.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DbUpgradeTask and DbRollbackTask run by Ant over change sets written here, on an embedded Derby. */
class DbUpgradeTaskTest {
    /**
     * The SQL the tasks use to read, delete and insert a release's recorded version, keyed by
     * release name.
     */
    private static final String VERSION_SQL =
          " currentVersionSql=\"SELECT ver FROM ds_db_version WHERE release_name = ?\""
        + " deleteVersionSql=\"DELETE FROM ds_db_version WHERE release_name = ?\""
        + " updateVersionSql=\"INSERT INTO ds_db_version (release_name, ver) VALUES (?, ?)\"";
    /**
     * Both targets include only upgrade_*.xml, so lib_l1.xml is read through the library element
     * and never as a change set of its own.
     */
    private static final String BUILD = "<project name=\"t\" basedir=\".\">\n"
        + "  <taskdef name=\"dbupgrade\" classname=\"com.torrotix.cm.db.updater.DbUpgradeTask\"/>\n"
        + "  <taskdef name=\"dbrollback\" classname=\"com.torrotix.cm.db.updater.DbRollbackTask\"/>\n"
        + "  <target name=\"upgrade\">\n"
        + "    <dbupgrade driver=\"org.apache.derby.jdbc.EmbeddedDriver\" url=\"${db.url}\" userid=\"app\" password=\"app\""
        + "        autocommit=\"false\"" + VERSION_SQL + ">\n"
        + "      <fileset dir=\"${changesets}\" includes=\"upgrade_*.xml\"/>\n"
        + "    </dbupgrade>\n"
        + "  </target>\n"
        + "  <target name=\"rollback\">\n"
        + "    <dbrollback driver=\"org.apache.derby.jdbc.EmbeddedDriver\" url=\"${db.url}\" userid=\"app\" password=\"app\""
        + "        targetVersion=\"${target}\"" + VERSION_SQL + ">\n"
        + "      <fileset dir=\"${changesets}\" includes=\"upgrade_*.xml\"/>\n"
        + "    </dbrollback>\n"
        + "  </target>\n"
        + "</project>\n";
    /**
     * Holds four changes: SQL with ';;' between statements, a Java class, a Groovy script reading
     * the Ant property item.suffix, and a reference to library change 2. Each change has a
     * rollback. Change 4 applies only library change 2, so lib_item holds lib-2 but not lib-1,
     * while l1 is recorded at 2.
     */
    private static final String R1 = "<change-set release=\"r1\">\n"
        + "  <library name=\"lib\" base-dir=\".\" file=\"lib_l1.xml\" version-table=\"ds_db_version\""
        + "      release-column=\"release_name\" version-column=\"ver\"/>\n"
        + "  <change number=\"1\"><description>tables</description>\n"
        + "    <sql>CREATE TABLE item (name VARCHAR(40) NOT NULL);;CREATE TABLE lib_item (name VARCHAR(40))</sql>\n"
        + "    <rollback><sql>DROP TABLE lib_item;;DROP TABLE item</sql></rollback></change>\n"
        + "  <change number=\"2\"><java class=\"" + InsertRow.class.getName() + "\"/>\n"
        + "    <rollback><sql>DELETE FROM item WHERE name = 'java'</sql></rollback></change>\n"
        + "  <change number=\"3\"><groovy>def st = CONN.prepareStatement('INSERT INTO item VALUES (?)');"
        + " st.setString(1, 'groovy-' + ANT_PROPERTIES['item.suffix']); st.executeUpdate()</groovy>\n"
        + "    <rollback><groovy>CONN.createStatement().executeUpdate(\"DELETE FROM item WHERE name LIKE 'groovy%'\")</groovy></rollback></change>\n"
        + "  <change number=\"4\"><changeref library=\"lib\" change=\"2\"/>\n"
        + "    <rollback><sql>DELETE FROM lib_item</sql></rollback></change>\n"
        + "</change-set>\n";
    private static final String LIB = "<change-set release=\"l1\">\n"
        + "  <change number=\"1\"><sql>INSERT INTO lib_item VALUES ('lib-1')</sql></change>\n"
        + "  <change number=\"2\"><sql>INSERT INTO lib_item VALUES ('lib-2')</sql></change>\n"
        + "</change-set>\n";

    @TempDir
    Path dir;
    private String url;

    /** A &lt;java&gt; action: the task hands it the connection, then calls run(). */
    public static class InsertRow {
        private Connection conn;

        public void setConnection(Connection conn) {
            this.conn = conn;
        }

        /**
         * Relies on setConnection having been called first, then inserts the row named java.
         */
        public void run() throws SQLException {
            try (PreparedStatement st = conn.prepareStatement("INSERT INTO item VALUES (?)")) {
                st.setString(1, "java");
                st.executeUpdate();
            }
        }
    }

    @BeforeEach
    void createDatabase() throws Exception {
        // Derby writes its log to target/derby.log instead of the working directory.
        System.setProperty("derby.stream.error.file", "target/derby.log");
        // Each test's TempDir holds a new database directory, so no rows or versions carry over
        // between tests.
        url = "jdbc:derby:" + dir.resolve("db");
        try (Connection c = DriverManager.getConnection(url + ";create=true", "app", "app");
             Statement st = c.createStatement()) {
            // Only the version table is created here; change 1 creates the data tables.
            st.executeUpdate("CREATE TABLE ds_db_version (release_name VARCHAR(255) NOT NULL, ver INTEGER NOT NULL)");
        }
        Files.writeString(dir.resolve("build.xml"), BUILD);
        Files.writeString(dir.resolve("upgrade_r1.xml"), R1);
        Files.writeString(dir.resolve("lib_l1.xml"), LIB);
    }

    @AfterEach
    void shutdown() {
        try {
            // A successful shutdown of an embedded Derby database is reported by an SQLException,
            // so reaching the catch is the normal path.
            DriverManager.getConnection(url + ";shutdown=true");
        }
        catch (SQLException expected) {
            // 08006
        }
    }

    @Test
    void upgradesToHighestChangeThenRollsBackToTarget() throws Exception {
        // The first upgrade starts from no recorded version and applies changes 1 to 4, with
        // suffix x.
        String log = ant("upgrade", "item.suffix", "x");
        assertTrue(log.contains("Applying r1 change: 4"), log);
        // r1 ends at 4, and the library ends at 2, the one library change applied.
        assertEquals(Map.of("r1", 4, "l1", 2), versions());
        // rows() sorts the names, so this order is alphabetical, not insert order.
        assertEquals("[groovy-x, java]", rows("item"));
        assertEquals("[lib-2]", rows("lib_item"));

        log = ant("upgrade", "item.suffix", "y");
        // Running again finds r1 already at 4 and applies nothing, so the row keeps suffix x and
        // not y.
        assertTrue(log.contains("Found r1 current version: 4") && !log.contains("Applying"), log);
        assertEquals("[groovy-x, java]", rows("item"));

        // Rollback to 1 runs the rollbacks of changes 4, 3 and 2, which empties the tables that
        // change 1 created. l1 still reads 2 afterwards.
        log = ant("rollback", "target", "1");
        assertTrue(log.contains("Rolling back r1 change: 2"), log);
        assertEquals(Map.of("r1", 1, "l1", 2), versions());
        assertEquals("[]", rows("item"));
        assertEquals("[]", rows("lib_item"));

        // Upgrading again reapplies changes 2 to 4, this time with suffix z.
        ant("upgrade", "item.suffix", "z");
        assertEquals(Map.of("r1", 4, "l1", 2), versions());
        assertEquals("[groovy-z, java]", rows("item"));
    }

    @Test
    void failingChangeIsNotRecordedAndStopsTheUpgrade() throws Exception {
        // Change 5 has a valid insert followed by one into a missing table, and change 6 comes
        // after it.
        Files.writeString(dir.resolve("upgrade_r1.xml"), R1.replace("</change-set>",
            "  <change number=\"5\"><sql>INSERT INTO item VALUES ('five');;INSERT INTO no_such_table VALUES (1)</sql></change>\n"
            + "  <change number=\"6\"><sql>INSERT INTO item VALUES ('six')</sql></change>\n</change-set>"));
        BuildException failed = assertThrows(BuildException.class, () -> ant("upgrade", "item.suffix", "x"));
        // Derby reports the unquoted table name in upper case.
        assertTrue(failed.getMessage().contains("NO_SUCH_TABLE"), failed.getMessage());
        // r1 stays at 4 and item gains neither five nor six: the failed change's first insert is
        // not kept, and change 6 never runs.
        assertEquals(4, versions().get("r1"));
        assertEquals("[groovy-x, java]", rows("item"));

        Files.writeString(dir.resolve("upgrade_r1.xml"), R1.replace("<change-set release=\"r1\">", "<change-set>"));
        BuildException e = assertThrows(BuildException.class, () -> ant("upgrade"));
        assertTrue(e.getMessage().contains("missing release identifier"), e.getMessage());
    }

    /**
     * Builds a new Ant project for each call, with one INFO-level logger writing both output
     * streams into a single buffer that is returned. props must come in name, value pairs.
     */
    private String ant(String target, String... props) {
        Project p = new Project();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(new PrintStream(out, true));
        logger.setErrorPrintStream(new PrintStream(out, true));
        logger.setMessageOutputLevel(Project.MSG_INFO);
        p.addBuildListener(logger);
        p.setUserProperty("db.url", url);
        p.setUserProperty("changesets", dir.toString());
        for (int i = 0; i < props.length; i += 2) {
            p.setUserProperty(props[i], props[i + 1]);
        }
        // basedir is set as a user property before configureProject, so the build's basedir="."
        // resolves to the temp directory.
        p.setUserProperty("basedir", dir.toString());
        p.init();
        ProjectHelper.configureProject(p, dir.resolve("build.xml").toFile());
        // A failing task throws BuildException out of executeTarget, and the failure test catches
        // it.
        p.executeTarget(target);
        return out.toString();
    }

    /**
     * Reads each release's recorded version into a map sorted by name. If a release appears in two
     * rows, the last one read wins.
     */
    private Map<String, Integer> versions() throws SQLException {
        Map<String, Integer> result = new TreeMap<>();
        try (Connection c = DriverManager.getConnection(url, "app", "app");
             ResultSet rs = c.createStatement().executeQuery("SELECT release_name, ver FROM ds_db_version")) {
            while (rs.next()) {
                result.put(rs.getString(1), rs.getInt(2));
            }
        }
        return result;
    }

    /**
     * Returns the table's name column as a sorted set's toString, such as [groovy-x, java].
     * Duplicates collapse and the order is alphabetical.
     */
    private String rows(String table) throws SQLException {
        TreeSet<String> result = new TreeSet<>();
        try (Connection c = DriverManager.getConnection(url, "app", "app");
             PreparedStatement ps = c.prepareStatement("SELECT name FROM " + table);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }
        return result.toString();
    }
}
