/*
 * Finds out whether the ps_prop_value name column treats names that differ only in letter case as
 * the same name, and stores the answer as a "true" or "false" row so later runs just read it.
 * transaction first looks for that row; if absent it inserts it with a placeholder value, then
 * tries a second row in the same sheet whose name is the upper-case form, and takes success as
 * case-sensitive and an SQLException as case-insensitive. It then deletes the probe row if it
 * exists and writes the result into the first row. transactionSuccess runs afterwards to log, and
 * the package-visible accessors expose the two fields set by the last run.
 */
package com.torrotix.ds.persistence.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProbePropValueNameCaseSensitivityOperation implements DBOperation {
    private static final Logger log = Logger.getLogger(ProbePropValueNameCaseSensitivityOperation.class);
    /**
     * Both rows go under this one sheet id, so the two names meet in the same sheet and differ
     * only in case.
     */
    private static final String SYSTEM_CONFIG_PROP_SHEET_ID = "00000000-0000-0000-0000-000000000001";
    private static final String LOWER_NAME = "propsheets.ps_prop_value.nameCaseSensitive";
    /**
     * Locale.US keeps the upper-casing independent of the JVM default locale, so
     * "propsheets.ps_prop_value.nameCaseSensitive" always becomes
     * "PROPSHEETS.PS_PROP_VALUE.NAMECASESENSITIVE".
     */
    private static final String UPPER_NAME = LOWER_NAME.toUpperCase(Locale.US);
    /**
     * Placeholder in each SQL string, replaced by getHSchema's result (a schema name plus a dot,
     * or nothing).
     */
    private static final String HSCHEMA = "{h-schema}";
    /**
     * Id of the row that keeps the stored result; it stays in the table across runs.
     */
    static final String LOWER_ID = "00000000-0000-0000-0000-000000000025";
    /**
     * Id of the probe row, which is deleted again whenever its insert succeeds.
     */
    static final String UPPER_ID = "00000000-0000-0000-0000-000000000026";

    /**
     * Set by transaction and read by transactionSuccess and the accessors, so one instance reports
     * only its most recent run.
     */
    private boolean inserted;
    private boolean sensitive;

    @Override
    public void transaction(TxContext context) throws Exception {
        // Reset before any work so a failure before the first insert leaves inserted false.
        inserted = false;

        // Computed outside the lambda because the lambda may only capture an effectively final
        // value.
        String schema = getHSchema(context);

        // Session.doWork hands over the session's JDBC connection, so these statements run inside
        // the same transaction as the rest of the session.
        context.getSession().doWork((Connection conn) -> {
            String insertSql = "insert into {h-schema}ps_prop_value(prop_sheet_id, id, name, value, secure)"
                    + " values (?, ?, ?, ?, 'N')";
            insertSql = insertSql.replace(HSCHEMA, schema);
            String selectSql = "select value from {h-schema}ps_prop_value where id = ?";
            selectSql = selectSql.replace(HSCHEMA, schema);
            String deleteSql = "delete from {h-schema}ps_prop_value where id = ?";
            deleteSql = deleteSql.replace(HSCHEMA, schema);
            String updateSql = "update {h-schema}ps_prop_value set value = ? where id = ?";
            updateSql = updateSql.replace(HSCHEMA, schema);
            // try-with-resources closes all four statements even when the early return or a thrown
            // exception leaves the block.
            try (PreparedStatement selectStmt = conn.prepareStatement(selectSql);
                    PreparedStatement insertStmt = conn.prepareStatement(insertSql);
                    PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
                try (PreparedStatement deleteStmt = conn.prepareStatement(deleteSql)) {
                    // See if the record is there
                    selectStmt.setString(1, LOWER_ID);
                    try (ResultSet rs = selectStmt.executeQuery()) {
                        if (rs.next()) {
                            String value = rs.getString(1);
                            // A row already holding "true" or "false" means a previous run
                            // finished; the answer is read back and nothing is written, so
                            // repeated runs are harmless.
                            if ("true".equals(value) || "false".equals(value)) {
                                // Done, nothing more to do
                                inserted = false;
                                sensitive = Boolean.parseBoolean(value);
                                return;
                            }

                            // Any other value, including the "inprogress" placeholder written
                            // below, stops the run with an exception instead of probing again.
                            throw new RuntimeException(
                                    String.format("bogus setting value: name=%s value=[%s]", LOWER_NAME, value));
                        }
                    }

                    // Set a value that cannot be a boolean for now
                    insertStmt.setString(1, SYSTEM_CONFIG_PROP_SHEET_ID);
                    insertStmt.setString(2, LOWER_ID);
                    insertStmt.setString(3, LOWER_NAME);
                    // Until the update at the end replaces it, the row holds a value that the
                    // check above rejects.
                    insertStmt.setString(4, "inprogress");
                    insertStmt.execute();
                    inserted = true;

                    try {
                        // The same statement is reused with new parameters; only the id, the case
                        // of the name and the value change.
                        insertStmt.setString(1, SYSTEM_CONFIG_PROP_SHEET_ID);
                        insertStmt.setString(2, UPPER_ID);
                        insertStmt.setString(3, UPPER_NAME);
                        insertStmt.setString(4, "dontcare");
                        insertStmt.execute();
                        // The second insert was accepted alongside the lower-case name, so the
                        // database kept them as two distinct names.
                        sensitive = true;
                    }
                    catch (SQLException e) {
                        // We assume the case sensitive name insertion failed
                        if (log.isDebugEnabled()) {
                            log.debug("Assumed failure from case-insensitive column", e);
                        }

                        // Every SQLException from this insert lands here, whatever its actual
                        // cause, and is read as a case-insensitive column.
                        sensitive = false;
                    }

                    // The probe row exists only when the second insert succeeded, so the delete is
                    // skipped otherwise.
                    if (sensitive) {
                        deleteStmt.setString(1, UPPER_ID);
                        deleteStmt.execute();
                    }

                    // Writes "true" or "false" over the placeholder, which is the value the
                    // early-return check looks for on later runs.
                    updateStmt.setString(1, String.valueOf(sensitive));
                    updateStmt.setString(2, LOWER_ID);
                    updateStmt.execute();
                }
            }
        });

        // Flushes the session after the raw JDBC work so it is pushed to the database within this
        // transaction.
        context.flush();
    }

    @Override
    public void transactionSuccess() {
        // Runs after the transaction succeeds; inserted picks the message, initialized for a fresh
        // probe and already set when the stored row was just read.
        if (log.isDebugEnabled()) {
            String template = "System setting already set: name=[%s] value=%s";
            if (inserted) {
                template = "System setting initialized: name=[%s] value=%s";
            }

            log.debug(String.format(template, LOWER_NAME, sensitive));
        }
    }

    boolean isInserted() {
        return inserted;
    }

    boolean isSensitive() {
        return sensitive;
    }

    /**
     * Reads hibernate.default_schema from the session factory properties; for example " ucd "
     * trims to "ucd" and returns "ucd.", giving "insert into ucd.ps_prop_value...", while a
     * missing or blank value returns "" and leaves table names unqualified.
     */
    String getHSchema(TxContext context) {
        Map<String, Object> props = context.getSession().getSessionFactory().getProperties();
        Object obj = props.get("hibernate.default_schema");
        String schema = null;
        if (obj != null) {
            schema = obj.toString();
        }
        if (schema == null) {
            return "";
        }

        schema = schema.trim();

        if (schema.isEmpty()) {
            return "";
        }

        return schema + ".";
    }
}
