/*
 * Prepares user text for SQL LIKE matching across several database vendors, and classifies
 * database failures. The vendor is resolved lazily from the running server's database.type
 * property through DatabaseTypeLookup and cached in databaseType. That vendor decides whether
 * square brackets are escaped and which extra error codes count as timeouts. Escaping always uses
 * '!', so a query built from escapeLikeExpression or globToLikeExpression must carry
 * getLikeEscapeClause, while iLike hands the same character to the Hibernate criterion itself.
 * Both lookup helpers are package-level singletons passed through a package-private constructor,
 * which allows other implementations to be supplied.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.commons.util.SortedProperties;
import com.torrotix.ds.UDeployServer;

import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.Objects;

import javax.persistence.LockTimeoutException;
import javax.persistence.QueryTimeoutException;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.LikeExpression;
import org.hibernate.criterion.MatchMode;

/**
 * Provides utility functions for working different types of databases: watch out for SQL
 * syntax that will not work.
 */
public class DatabaseUtil {
    /**
     * Escape character shared by every escaping method here and by the ESCAPE clause. It is itself
     * always escaped, so changing it changes which user characters get doubled.
     */
    private static final char ESCAPE_CHAR = '!';
    /**
     * Fragment to append after a LIKE expression, padded with spaces so it can be concatenated
     * directly. It must name the same character as ESCAPE_CHAR.
     */
    private static final String ESCAPE_CLAUSE = " escape '" + ESCAPE_CHAR + "' ";

    private final DatabaseTypeLookup dbTypeLookup;
    private final LikeCriteriaCreator likeCritCreator;

    /**
     * Cached vendor, null until the first isUsingDatabaseType call. While it is UNINITIALIZED it
     * is looked up again on each call, so a lookup made before server properties exist is retried
     * later.
     */
    private DatabaseType databaseType;

    /**
     * Contains constants to indicate the supported database types.
     */
    public enum DatabaseType {
        DB2,
        DB2ZOS,
        DERBY,
        MYSQL,
        ORACLE,
        SQLSERVER,
        UNINITIALIZED
    }

    /**
     * Looks up the database type.
     */
    static class DatabaseTypeLookup {
        static final DatabaseTypeLookup INSTANCE = new DatabaseTypeLookup();

        /**
         * Gets the database type.
         *
         * @return The database type.
         */
        public String getDatabaseType() {
            // Falls back to the UNINITIALIZED name when no server instance exists. When properties
            // exist, the property value is returned as is, possibly null, and getDatabaseType maps
            // null or any unknown name to UNINITIALIZED.
            String returnType = DatabaseType.UNINITIALIZED.name();

            if (UDeployServer.getInstance() != null) {
                final UDeployServer server = UDeployServer.getInstance();
                final SortedProperties props = server.getProps();

                if (props != null) {
                    returnType = props.getProperty("database.type");
                }
            }

            return returnType;
        }
    }

    /**
     * Creates case-insensitive LIKE criteria using a given escape character.
     */
    static class LikeCriteriaCreator {
        static final LikeCriteriaCreator INSTANCE = new LikeCriteriaCreator();

        private static class ILikeExpression extends LikeExpression {
            private static final long serialVersionUID = 1L;

            protected ILikeExpression(String propertyName, String value, MatchMode matchMode,
                    Character escapeChar) {
                // The final true argument asks Hibernate's LikeExpression for case-insensitive
                // matching, and this subclass gives access to that protected constructor.
                super(propertyName, value, matchMode, escapeChar, true);
            }
        }

        /**
         * The filter is expected to be already escaped; escapeChar tells the database how the '!'
         * sequences inside it are to be read.
         */
        public Criterion create(String propertyName, String filter, MatchMode mode, 
                Character escapeChar) {
            return new ILikeExpression(propertyName, filter, mode, escapeChar);
        }
    }

    /**
     * Constructor.
     */
    public DatabaseUtil() {
        this(DatabaseTypeLookup.INSTANCE, LikeCriteriaCreator.INSTANCE);
    }

    /**
     * Rejects null collaborators up front with NullPointerException, so later type lookups and
     * criterion creation cannot fail on them.
     */
    DatabaseUtil(DatabaseTypeLookup typeLookup, LikeCriteriaCreator likeCrit) {
        this.dbTypeLookup = Objects.requireNonNull(typeLookup);
        this.likeCritCreator = Objects.requireNonNull(likeCrit);
    }

    /**
     * Escape a string (containing possible % or _ chars) so it can be passed into a SQL-like
     * clause.
     *
     * @param likeValue
     *            The like value to escape
     * @return the escaped value, possibly the same value if nothing needed to be escaped.
     */
    public String escapeLikeExpression(String likeValue) {
        boolean usingSqlServer = isUsingSqlServer();
        char escapeChar = getLikeEscapeChar();

        // check for the presence of anything we need to escape
        for (int i = 0; i < likeValue.length(); i++) {
            char c = likeValue.charAt(i);
            
            if (isLikeCharEscaped(c, escapeChar, usingSqlServer)) {
                // Fast path: when no character needs escaping, the input string itself is
                // returned. Otherwise copying restarts at the first offending index i. An empty
                // string comes back unchanged, and a null input throws NullPointerException at
                // length().
                return escapeLikeExpressionSlowPath(likeValue, i);
            }
        }
        
        // nothing to escape
        return likeValue;
    }

    /**
     * Copies the untouched prefix likeValue[0, i), then puts the escape character before each
     * special character. For example, 50%_off becomes 50!%!_off and a!b becomes a!!b. The 16 extra
     * capacity absorbs a few escapes before the builder must grow.
     */
    private String escapeLikeExpressionSlowPath(String likeValue, int i) {
        StringBuilder sb = new StringBuilder(likeValue.length() + 16);
        sb.append(likeValue, 0, i);
        
        char escapeChar = getLikeEscapeChar();
        boolean usingSqlServer = isUsingSqlServer();

        while (i < likeValue.length()) {
            char c = likeValue.charAt(i);
            
            if (isLikeCharEscaped(c, escapeChar, usingSqlServer)) {
                sb.append(escapeChar);
            }
            
            sb.append(c);
            
            i++;
        }
        
        return sb.toString();
    }
    
    private boolean isLikeCharEscaped(char c, char escapeChar, boolean usingSqlServer) {
        // A character needs escaping if it is a LIKE wildcard or the escape character itself.
        // Brackets are added only on SQL Server, so on other vendors [a] passes through unchanged.
        return (
            // Do escape Like wildcards basic wildcards (% and _) and
            // the escape character.
            c == '%'
            || c == '_'
            || c == escapeChar
            || (
                // SQL server treats [...] as a range (of characters), so escape it too
                usingSqlServer 
                && (
                    c == '['
                    || c == ']'
                )
            )
        );
    }

    /**
     * Like #escapeLikeExpression, except this also converts glob wildcards into SQL LIKE
     * wildcards.
     * <p>
     * The rules are:
     * <ul>
     * <li>'*' matches anything and becomes '%'
     * <li>'?' matches any one char and becomes '_'
     * <li>'\' escapes the following '*', '?' or '\' so it is matched literally; a '\' before any
     * other character is illegal
     * </ul>
     * 
     * <p>
     * Examples:
     * <ul>
     * <li>'\*' matches the character '*'
     * <li>'a\\b*' matches 'a\b', 'a\b123'
     * <li>'foo1.bar?baz' matches 'foo1.barobaz'
     * </ul>
     * 
     * @param userLikeExpression
     *            the glob to convert to a sql "like" expression
     * @return the converted expression
     * @throws IllegalGlobException
     *             if a '\' escapes a character other than '*', '?' or '\'
     */
    public String globToLikeExpression(String userLikeExpression) {
        // escape any LIKE wildcards already present so they are matched literally
        String escapedLikeExpression = escapeLikeExpression(userLikeExpression);
        
        // check for presence of anything we need to convert
        for (int i = 0; i < escapedLikeExpression.length(); i++) {
            // Scans the already escaped text, which works because escapeLikeExpression never
            // inserts a backslash, '*' or '?', so these still mark the user's glob syntax.
            // Example: a_b* is escaped to a!_b* and then converted to a!_b%.
            char c = escapedLikeExpression.charAt(i);
            
            if (c == '\\' || c == '*' || c == '?') {
                return globToLikeSlowPath(escapedLikeExpression, i);
            }
        }
        
        // nothing to convert
        return escapedLikeExpression;
    }

    /**
     * Single left-to-right pass with one flag of state: escape is set by an unpaired backslash and
     * cleared by the character it applies to. Trace for the glob a\\b*: 'a' is copied, the first
     * backslash sets escape, the second is output and clears it, 'b' is copied, and '*' becomes
     * '%', giving a\b%.
     */
    private String globToLikeSlowPath(String escapedLikeExpression, int i) {
        StringBuilder sb = new StringBuilder(escapedLikeExpression.length() + 16);
        sb.append(escapedLikeExpression, 0, i);
        
        boolean escape = false;
        while (i < escapedLikeExpression.length()) {
            char c = escapedLikeExpression.charAt(i);
            
            switch (c) {
                case '\\':
                    if (escape) {
                        escape = false;
                        sb.append(c); // output \
                    } else {
                        // The backslash itself is not output; its effect carries over to the next
                        // character.
                        escape = true;
                    }
                    break;
                case '*':
                    if (escape) {
                        escape = false;
                        // An escaped glob wildcard is emitted as a plain character, which LIKE
                        // matches literally because '*' and '?' are not LIKE wildcards.
                        sb.append(c); // output *
                    } else {
                        sb.append('%'); // convert wildcard * to sql wildcard
                    }
                    break;
                case '?':
                    if (escape) {
                        escape = false;
                        sb.append(c); // output ?
                    } else {
                        // convert glob wildcard ? to sql wildcard
                        sb.append('_');
                    }
                    break;
                default: // normal character
                    if (escape) {
                        // A backslash before any other character is rejected, including before the
                        // '!' escapes inserted earlier. For example, the glob \% is escaped to \!%
                        // and throws here on '!'.
                        throw new IllegalGlobException("illegal escape: \\" + c);
                    }
                    
                    sb.append(c);
                    break;
            }
            
            i++;
        }
        
        return sb.toString();
    }

    /**
     * Determine whether the expression can be used for indexed searches.
     * 
     * @param expression
     *            a glob expression
     * 
     * @return whether the expression is safe for indexed searches
     */
    public boolean isGlobExpressionIndexSafe(String expression) { 
        // Checks only the first character, because a glob starting with a wildcard converts to a
        // LIKE pattern with a leading wildcard, e.g. *foo becomes %foo. An empty expression
        // returns true.
        return !(expression.startsWith("?") || expression.startsWith("*"));
    }
    
    /**
     * Determine whether the expression can be used for indexed searches.
     * 
     * @param expression
     *            a sql like expression
     * 
     * @return whether the expression is safe for indexed searches
     */
    public boolean isLikeExpressionIndexSafe(String expression) { 
        // Same test on the LIKE form. Only the first character is looked at, so an escaped leading
        // wildcard such as !%x returns true.
        return !(expression.startsWith("%") || expression.startsWith("_"));
    }

    /**
     * Get a Criterion that matches a LIKE clause of a query in a case insensitive way.
     * 
     * @param propertyName
     * @param likeValue
     * @param matchMode
     * @param wildCard
     * @return the criterion that does a case insensitive match
     */
    public Criterion iLike(String propertyName, String likeValue, MatchMode matchMode,
            Character wildCard) {

        // User text is escaped first so its own '%' and '_' match literally; the caller's wildCard
        // character is then the only way to ask for a wildcard.
        String finLike = escapeLikeExpression(likeValue);
        if (wildCard != null) {
            // Replacement runs after escaping, so every occurrence of wildCard becomes '%'. For
            // example, with wildCard '*' the value ab* becomes ab%. Hibernate's matchMode may add
            // further leading or trailing '%'.
            finLike = finLike.replace(wildCard, '%');
        }
        return likeCritCreator.create(propertyName, finLike, matchMode, getLikeEscapeChar());
    }

    /**
     * Determines whether the database in use is of the requested type.
     * 
     * @param type
     *            The database type to check.
     * @return True if the database in use is the requested type; false otherwise.
     */
    public boolean isUsingDatabaseType(DatabaseType type) {
        // Reads the field into a local so the check and the comparison use one value. The lookup
        // repeats on every call until it yields a known vendor, and after that the cached result
        // is reused.
        DatabaseType dt = this.databaseType;
        if (dt == null || dt.equals(DatabaseType.UNINITIALIZED)) {
            this.databaseType = dt = getDatabaseType();
        }
        return dt.equals(type);
    }

    /**
     * Determines the database type.
     * 
     * @return The database type or DatabaseType.UNINITIALIZED if not matching any.
     */
    private DatabaseType getDatabaseType() {
        final String name = dbTypeLookup.getDatabaseType();
        for (final DatabaseType t : DatabaseType.values()) {
            // Case-insensitive match against the enum names, so derby or Derby both map to DERBY.
            // A null or unknown name matches nothing.
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }

        return DatabaseType.UNINITIALIZED;
    }

    /**
     * @return boolean true if using Derby.
     */
    public boolean isUsingDerby() {
        return isUsingDatabaseType(DatabaseType.DERBY);
    }

    /**
     * @return boolean true if using DB2 or DB2ZOS.
     */
    public boolean isUsingDB2() {
        // Both DB2 variants count, so the DB2 handling in isDatabaseTimeoutException applies to
        // DB2ZOS too.
        return isUsingDatabaseType(DatabaseType.DB2)
                || isUsingDatabaseType(DatabaseType.DB2ZOS);
    }

    /**
     * @return boolean true if using MySQL
     */
    public boolean isUsingMySQL() {
        return isUsingDatabaseType(DatabaseType.MYSQL);
    }

    /**
     * @return boolean true if using SqlServer
     */
    public boolean isUsingSqlServer() {
        return isUsingDatabaseType(DatabaseType.SQLSERVER);
    }

    /**
     * @return boolean true if using Oracle
     */
    public boolean isUsingOracle() {
        return isUsingDatabaseType(DatabaseType.ORACLE);
    }

    /**
     * Return the char used as the LIKE ESCAPE char.
     * 
     * @return the char being used as the LIKE ESCAPE char.
     * @see #escapeLikeExpression(String)
     * @see #getLikeEscapeClause()
     */
    public char getLikeEscapeChar() {
        return ESCAPE_CHAR;
    }

    /**
     * Return the ESCAPE clause declaring the LIKE escape char.
     * 
     * @return the SQL fragment to append to a query right after a LIKE expression
     */
    public String getLikeEscapeClause() {
        return ESCAPE_CLAUSE;
    }

    /**
     * Checks whether the cause chain contains a DB2 SQL error code that indicates a transient
     * condition, so the operation may be retried.
     */
    public boolean isTransientDB2Error(Throwable e) {
        // Only the first SQLException found in the cause chain is inspected, and its vendor error
        // code is compared with a fixed set. A chain without any SQLException yields false. Unlike
        // the timeout check, this does not consult the configured vendor.
        SQLException c = findSQLExceptionCause(e);
        if (c != null) {
            switch (c.getErrorCode()) {
                case -913:
                    return true;
                case -911:
                    return true;
                case -904:
                    return true;
            }
        }

        return false;
    }
    
    /**
     * Look in the exception stack to find an exception which signifies that the transaction
     * timed out while waiting for database resources.
     */
    public boolean isDatabaseTimeoutException(Throwable t) {
        //
        // check for generic timeout
        //
        if (t instanceof QueryTimeoutException) {
            // These instanceof checks look only at t itself, not at its causes, and cover both the
            // JPA and the Hibernate forms of query and lock timeouts.
            return true;
        }
        
        if (t instanceof org.hibernate.QueryTimeoutException) {
            return true;
        }

        //
        // check for lock timeout
        //
        if (t instanceof LockTimeoutException) {
            return true;
        }
        
        if (t instanceof org.hibernate.exception.LockTimeoutException) {
            return true;
        }
        
        // look somewhere else :(
        SQLTimeoutException sqlte = findSQLTimeoutExceptionCause(t);
        // Unlike the checks above, JDBC timeouts are searched for through the whole cause chain.
        if (sqlte != null) {
            return true;
        }
        
        //
        // some databases report timeouts in interesting ways...
        //
        if (isUsingDB2()) {
            // interrupted query, timeout exceeded
            SQLException sqle = findSQLExceptionCause(t);
            // Consulted only when the configured vendor is DB2 or DB2ZOS. The first SQLException
            // in the chain must match both an error code and its paired SQLState, so a matching
            // code with a different state falls through to false.
            if (sqle != null) {
                int code = sqle.getErrorCode();
                String state = sqle.getSQLState();
                
                if (code == -431 && "38504".equals(state)) {
                    return true;
                }
                
                if (code == -952 && "57014".equals(state)) {
                    return true;
                }
            }
        }
        
        // missed everything :(
        return false;
    }

    /**
     * Follows getCause() from the given throwable and returns the first SQLException, or null when
     * the chain ends or the input is null.
     */
    private SQLException findSQLExceptionCause(Throwable exception) {
        while (exception != null) {
            if (exception instanceof SQLException) {
                return (SQLException) exception;
            }
            
            exception = exception.getCause();
        }
        
        return null;
    }
    
    /**
     * Same walk as findSQLExceptionCause, but it stops only at SQLTimeoutException, so a timeout
     * wrapped inside another exception is still found.
     */
    private SQLTimeoutException findSQLTimeoutExceptionCause(Throwable te) {
        while (te != null) {
            if (te instanceof SQLTimeoutException) {
                return (SQLTimeoutException) te;
            }
            
            te = te.getCause();
        }
        
        return null;
    }
}
