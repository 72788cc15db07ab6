/*
 * Runs SQL from an inline string or from a UTF-8 file under the base directory. It strips `--`
 * comments and splits the text into statements, on the separator if one is set or on `;;`
 * otherwise. Each non-blank statement has macros expanded in the order they were added. Statements
 * beginning with CALL run as callable statements; the rest run as prepared statements. SQL errors
 * are reported with the failing statement text.
 */
package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.properties.PropertyResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class SqlDbUpdaterAction
implements ChangeAction, MacroProcessor {
    private String sqlContent;
    private File sqlFile;
    private String separator;
    /**
     * Stays null until the first non-empty addMacros call. Later calls append, so macros added
     * twice run twice.
     */
    private List<Macro> macros;

    public SqlDbUpdaterAction(String sql) {
        this.sqlContent = sql;
    }

    public SqlDbUpdaterAction(File sqlFile) {
        this.sqlFile = sqlFile;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    @Override
    public void addMacros(List<Macro> macros) {
        if (macros == null || macros.isEmpty()) {
            return;
        }

        if (this.macros == null) {
            this.macros = new ArrayList<>();
        }

        this.macros.addAll(macros);
    }

    @Override
    public void apply(ConnectionProvider connProvider, Hashtable<String, Object> properties, File baseDir, PropertyResolver resolver)
    throws ApplyException {
        String sqlStatement = null;

        try {
            Connection conn = connProvider.getConnection();
            String[] sqlArray;

            if (this.sqlFile != null) {
                // The stored path is always taken relative to baseDir, not to the working
                // directory.
                File f = new File(baseDir, this.sqlFile.getPath());
                String content = Files.readString(f.toPath(), StandardCharsets.UTF_8);

                sqlArray = parseStatements(content);
            }
            else {
                sqlArray = parseStatements(this.sqlContent);
            }

            if (sqlArray != null) {
                for (String sql: sqlArray) {
                    // Declared outside the try block so the SQLException handler can name the
                    // statement that failed.
                    sqlStatement = sql.trim();

                    // Blank fragments, such as the text after a trailing separator, are skipped.
                    if (sqlStatement.length() > 0) {
                        sqlStatement = this.expandMacros(sqlStatement);

                        // The check ignores case and uses Locale.US so that uppercasing does not
                        // vary with the default locale. Both "call p()" and "CALL p()" go to
                        // prepareCall.
                        if (sqlStatement.toUpperCase(Locale.US).startsWith("CALL")) {
                            try (CallableStatement stmt = conn.prepareCall(sqlStatement)) {
                                stmt.execute();
                            }
                        }
                        else {
                            try (PreparedStatement stmt = conn.prepareStatement(sqlStatement)) {
                                stmt.execute();
                            }
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            throw new ApplyException(e.getMessage(), e);
        }
        catch (SQLException e) {
            throw new ApplyException(e.getMessage() + ": " + sqlStatement, e);
        }
    }

    /**
     * The separator is a regular expression passed to String.split. For example, "a;;b;;" becomes
     * "a;;b;;\n" after comment stripping and splits into "a", "b" and "\n"; the last fragment is
     * then skipped as blank.
     */
    protected String[] parseStatements(String s) {
        String[] result = null;

        s = stripComments(s);

        if (this.separator == null) {
            // Without an explicit separator, statements are separated by ;;
            result = s.split(";;");
        }
        else {
            result = s.split(this.separator);
        }

        return result;
    }

    protected String stripComments(String s) {
        try {
            BufferedReader r = new BufferedReader(new StringReader(s));
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = r.readLine()) != null) {
                // Everything from the first `--` on a line is dropped, wherever it appears in that
                // line. Each kept line is re-terminated with "\n".
                int i = line.indexOf("--");

                if (i != -1) {
                    line = line.substring(0, i);
                }

                sb.append(line);
                sb.append("\n");
            }

            return sb.toString();
        }
        catch (IOException impossible) {
            throw new RuntimeException(impossible);
        }
    }

    protected String expandMacros(String sql)
    throws SQLException {
        // Macros run in the order they were added, and each one sees the previous one's output.
        if (this.macros != null) {
            for (Macro m: this.macros) {
                sql = m.expand(sql);
            }
        }

        return sql;
    }
}
