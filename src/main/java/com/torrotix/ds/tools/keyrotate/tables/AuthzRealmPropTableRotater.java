/*
 * Points the shared realm-property rotation of AbstractAuthXRealmPropTableRotater at
 * sec_authorization_realm_prop. Its query reads every row's realm id, name and value in one
 * statement, and for update locks those rows while values are rewritten.
 */
package com.torrotix.ds.tools.keyrotate.tables;

import com.torrotix.ds.tools.keyrotate.AbstractAuthXRealmPropTableRotater;
import com.torrotix.ds.tools.keyrotate.KeyRotateStats;
import com.torrotix.ds.tools.keyrotate.SecureValueKeyRotaterFactory;

import java.io.PrintStream;

public class AuthzRealmPropTableRotater
    extends AbstractAuthXRealmPropTableRotater {

    public AuthzRealmPropTableRotater(boolean dryRun,
            PrintStream verboseOut,
            SecureValueKeyRotaterFactory rotaterFactory,
            KeyRotateStats stats) {
        super(dryRun, verboseOut, rotaterFactory, stats);
    }

    @Override
    protected String getQuerySql() {
        return "select sec_authorization_realm_id, name, value"
                + " from sec_authorization_realm_prop for update";
    }

    @Override
    protected String getTableName() {
        return "sec_authorization_realm_prop";
    }

}
