/*
 * Builds the per-table rotation objects for one key-rotation run from a shared set of settings:
 * the dry-run flag, JDBC helper, SQL dialect, the factory for SecureValueKeyRotater instances and
 * shared statistics. Every create method returns a new instance on each call. Most strategies take
 * the same four arguments. The workflow trace strategy also gets the binary crypt utility, the
 * trace codec and the stats. The two realm property rotaters take verboseOut and stats in place of
 * the helper and dialect. For those realm tables, the dialect chooses between the plain rotater
 * and a NoUpdatableRowSet variant.
 */
package com.torrotix.ds.tools.keyrotate;

import com.torrotix.air.workflow.trace.TraceStringCodec;
import com.torrotix.commons.util.crypto.CryptBinaryUtil;
import com.torrotix.ds.tools.keyrotate.tables.AgentCommandStrategy;
import com.torrotix.ds.tools.keyrotate.tables.AgentStrategy;
import com.torrotix.ds.tools.keyrotate.tables.AuthnRealmPropTableRotater;
import com.torrotix.ds.tools.keyrotate.tables.AuthnRealmPropTableRotaterNoUpdatableRowSet;
import com.torrotix.ds.tools.keyrotate.tables.AuthzRealmPropTableRotater;
import com.torrotix.ds.tools.keyrotate.tables.AuthzRealmPropTableRotaterNoUpdatableRowSet;
import com.torrotix.ds.tools.keyrotate.tables.CalendarEntryStrategy;
import com.torrotix.ds.tools.keyrotate.tables.CalendarRecurringEntryStrategy;
import com.torrotix.ds.tools.keyrotate.tables.CloudConnectionStrategy;
import com.torrotix.ds.tools.keyrotate.tables.HttpPropInfoStrategy;
import com.torrotix.ds.tools.keyrotate.tables.PropDefStrategy;
import com.torrotix.ds.tools.keyrotate.tables.PropValueStrategy;
import com.torrotix.ds.tools.keyrotate.tables.ResourceStrategy;
import com.torrotix.ds.tools.keyrotate.tables.ServerKeystoreImportTaskStrategy;
import com.torrotix.ds.tools.keyrotate.tables.VaultAppRoleStrategy;
import com.torrotix.ds.tools.keyrotate.tables.VersionConfigStrategy;
import com.torrotix.ds.tools.keyrotate.tables.WorkflowTraceStrategy;
import com.torrotix.ds.tools.utils.db.SQLDialect;

import java.io.PrintStream;

class DatabaseStrategyFactory {
    private final boolean dryRun;

    /**
     * Passed only to the realm property rotaters and may be null, which
     * AbstractAuthXRealmPropTableRotater treats as no progress output.
     */
    private final PrintStream verboseOut;

    /**
     * Shared column-encoding helper handed to every strategy except the realm property rotaters.
     */
    private final JDBCHelper jdbcHelper;

    private final SQLDialect dialect;

    /**
     * Every strategy and rotater gets this same factory and builds its own SecureValueKeyRotater
     * from it.
     */
    private final SecureValueKeyRotaterFactory rotaterFactory;

    /**
     * One stats object shared by every strategy that records counts, so the totals cover the whole
     * run.
     */
    private final KeyRotateStats stats;

    /**
     * Used only by the workflow trace strategy, together with traceStringCode.
     */
    private final CryptBinaryUtil cryptBinaryUtil;
    private final TraceStringCodec traceStringCode;

    /**
     * Every dependency except verboseOut is null-checked with getClass, so a missing one fails
     * here with NullPointerException and not partway through a rotation.
     */
    DatabaseStrategyFactory(boolean dryRun,
            PrintStream verboseOut,
            JDBCHelper jdbcHelper,
            SecureValueKeyRotaterFactory rotaterFactory,
            SQLDialect dialect,
            KeyRotateStats stats,
            CryptBinaryUtil cryptBinaryUtil,
            TraceStringCodec traceStringCode) {
        this.dryRun = dryRun;
        this.verboseOut = verboseOut;
        this.jdbcHelper = jdbcHelper;
        this.jdbcHelper.getClass();
        this.rotaterFactory = rotaterFactory;
        this.rotaterFactory.getClass();
        this.dialect = dialect;
        this.dialect.getClass();
        this.stats = stats;
        this.stats.getClass();
        this.cryptBinaryUtil = cryptBinaryUtil;
        this.cryptBinaryUtil.getClass();
        this.traceStringCode = traceStringCode;
        this.traceStringCode.getClass();
    }

    PropValueStrategy createPropValueStrategy() {
        // Each strategy gets the same dryRun value, so a dry run covers every table the factory
        // builds for.
        return new PropValueStrategy(dryRun, jdbcHelper, rotaterFactory, dialect);
    }

    VersionConfigStrategy createVersionConfigStrategy() {
        return new VersionConfigStrategy(dryRun, jdbcHelper, rotaterFactory, dialect);
    }

    WorkflowTraceStrategy createWorkflowTraceStrategy() {
        // The only strategy that also receives the crypt utility, trace codec and stats.
        return new WorkflowTraceStrategy(dryRun, jdbcHelper, rotaterFactory, dialect,
                cryptBinaryUtil, traceStringCode, stats);
    }

    CloudConnectionStrategy createCloudConnectionStrategy() {
        return new CloudConnectionStrategy(dryRun, jdbcHelper, rotaterFactory, dialect);
    }

    ServerKeystoreImportTaskStrategy createServerKeystoreImportTaskStrategy() {
        return new ServerKeystoreImportTaskStrategy(dryRun, jdbcHelper, rotaterFactory, dialect);
    }

    AgentStrategy createAgentStrategy() {
        return new AgentStrategy(dryRun, jdbcHelper, rotaterFactory, dialect);
    }

    VaultAppRoleStrategy createVaultAppRoleStrategy() {
        return new VaultAppRoleStrategy(dryRun, jdbcHelper, rotaterFactory, dialect);
    }

    ResourceStrategy createResourceStrategy() {
        return new ResourceStrategy(dryRun, jdbcHelper, rotaterFactory, dialect);
    }

    HttpPropInfoStrategy createHttpPropInfoStrategy() {
        return new HttpPropInfoStrategy(dryRun, jdbcHelper, rotaterFactory, dialect);
    }

    AgentCommandStrategy createAgentCommandStrategy() {
        return new AgentCommandStrategy(dryRun, jdbcHelper, rotaterFactory, dialect);
    }

    PropDefStrategy createPropDefStrategy() {
        return new PropDefStrategy(dryRun, jdbcHelper, rotaterFactory, dialect);
    }

    AuthnRealmPropTableRotater createAuthnRealmPropTableRotater() {
        // When isPrimaryKeyRequiredForUpdatableRowSet is true, the NoUpdatableRowSet variant is
        // returned. Otherwise the plain rotater is used, whose default updateRow writes through
        // ResultSet.updateRow on a CONCUR_UPDATABLE query.
        if (dialect.isPrimaryKeyRequiredForUpdatableRowSet()) {
            return new AuthnRealmPropTableRotaterNoUpdatableRowSet(dryRun, verboseOut,
                    rotaterFactory, stats);
        }
        return new AuthnRealmPropTableRotater(dryRun, verboseOut, rotaterFactory, stats);
    }

    AuthzRealmPropTableRotater createAuthzRealmPropTableRotater() {
        // Same dialect-based choice as for the Authn realm property table.
        if (dialect.isPrimaryKeyRequiredForUpdatableRowSet()) {
            return new AuthzRealmPropTableRotaterNoUpdatableRowSet(dryRun, verboseOut,
                    rotaterFactory, stats);
        }
        return new AuthzRealmPropTableRotater(dryRun, verboseOut, rotaterFactory, stats);
    }

    /**
     * The name ends in Rotater, but it returns a strategy built with the same four arguments as
     * the others.
     */
    CalendarRecurringEntryStrategy createCalendarRecurringEntryRotater() {
        return new CalendarRecurringEntryStrategy(dryRun, jdbcHelper, rotaterFactory, dialect);
    }

    CalendarEntryStrategy createCalendarEntryRotater() {
        return new CalendarEntryStrategy(dryRun, jdbcHelper, rotaterFactory, dialect);
    }
}
