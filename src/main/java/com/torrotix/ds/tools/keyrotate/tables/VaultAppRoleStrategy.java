/*
 * Rotates the encrypted secret_id of Vault AppRole records in ds_vault_approle. Only rows with a
 * non-null secret_id are paged, in ascending id order, with id > ? resuming each later page. Each
 * batch is re-read and locked with for update before the shared rotateStringColumn helper rewrites
 * the secret.
 */
package com.torrotix.ds.tools.keyrotate.tables;

import com.torrotix.ds.tools.keyrotate.ConnectionWrapper;
import com.torrotix.ds.tools.keyrotate.JDBCHelper;
import com.torrotix.ds.tools.keyrotate.SecureValueKeyRotaterFactory;
import com.torrotix.ds.tools.utils.db.SQLDialect;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class VaultAppRoleStrategy extends AbstractTableRotaterStrategy {
    
    public VaultAppRoleStrategy(boolean isDryRun, JDBCHelper jdbcHelper, 
           SecureValueKeyRotaterFactory rotaterFactory, SQLDialect dialect) {
        
        super(isDryRun, jdbcHelper, rotaterFactory, dialect);
    }
    
    @Override
    protected String getPage1SqlBase() {
        return "select id"
             + " from ds_vault_approle"
             + " where secret_id is not null"
             + " order by id";
    }
    
    @Override
    protected String getPageNSqlBase() {
        return "select id"
             + " from ds_vault_approle"
             + " where id > ?"
             + " and secret_id is not null"
             + " order by id";
    }

    @Override
    public String getBatchSql() {
        // The placeholders take the ids of one batch, and for update holds those row locks while
        // the rotated secret is written back.
        return "select id, secret_id"
             + " from ds_vault_approle"
             + " where id in (" + createBatchParamPlaceholders() + ")"
             + " for update";
    }

    @Override
    public boolean rotateBatchRow(ConnectionWrapper conn, ResultSet rs)
    throws IOException, SQLException, GeneralSecurityException {
        // The index points to secret_id, second in getBatchSql's select list after id, and must be
        // kept in step with that list.
        final int passwordColumn = 2;
        
        return rotateStringColumn(rs, passwordColumn);
    }

	@Override
	public String getTableName() {
		return "ds_vault_approle";
	}
}
