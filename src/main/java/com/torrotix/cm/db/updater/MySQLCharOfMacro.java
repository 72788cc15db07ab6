package com.torrotix.cm.db.updater;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands <code>CHAR_OF(code)</code>, the character with the given code, into the function of the
 * connected database. MySQL's <code>CHAR(n)</code> yields a binary string, so there it becomes
 * <code>CHAR(n USING utf8mb4)</code>; SQL Server uses <code>NCHAR(n)</code>; Oracle, DB2,
 * PostgreSQL and the others use <code>CHR(n)</code>. The argument may hold nested parentheses.
 * Text inside single-quoted literals is left alone.
 */
public class MySQLCharOfMacro implements Macro {

    static final String NAME = "CHAR_OF";

    private static final Pattern START = Pattern.compile("\\b" + NAME + "\\s*\\(", Pattern.CASE_INSENSITIVE);

    private final Connection connection;
    private String productName;

    /**
     * @param connection the connection the statements run on; its product name picks the expansion
     */
    public MySQLCharOfMacro(Connection connection) {
        this.connection = connection;
    }

    private String getProductName() throws SQLException {
        if (productName == null) {
            productName = connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.US);
        }
        return productName;
    }

    String format(String argument) throws SQLException {
        String product = getProductName();
        if (product.contains("mysql") || product.contains("mariadb")) {
            return "CHAR(" + argument + " USING utf8mb4)";
        }
        if (product.contains("microsoft") || product.contains("sql server")) {
            return "NCHAR(" + argument + ")";
        }
        return "CHR(" + argument + ")";
    }

    @Override
    public String expand(String sql) throws SQLException {
        if (sql == null || sql.toUpperCase(Locale.US).indexOf(NAME) < 0) {
            return sql;
        }
        StringBuilder result = new StringBuilder(sql.length());
        Matcher matcher = START.matcher(sql).useTransparentBounds(true);
        boolean literal = false;
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (c == '\'') {
                literal = !literal;
            }
            else if (!literal && matcher.region(i, sql.length()).lookingAt()) {
                int open = matcher.end() - 1;
                int close = matchingParen(sql, open);
                if (close < 0) {
                    throw new SQLException("Unbalanced parentheses in " + NAME + " at offset " + i + ": " + sql);
                }
                String argument = sql.substring(open + 1, close).trim();
                if (argument.isEmpty()) {
                    throw new SQLException(NAME + " needs an argument at offset " + i + ": " + sql);
                }
                result.append(format(expand(argument)));
                i = close + 1;
                continue;
            }
            result.append(c);
            i++;
        }
        return result.toString();
    }

    private static int matchingParen(String sql, int open) {
        int depth = 0;
        boolean literal = false;
        for (int i = open; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                literal = !literal;
            }
            else if (!literal && c == '(') {
                depth++;
            }
            else if (!literal && c == ')') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }
}
