/*
 * Rotates the two stored passwords of server keystore import tasks that are still INCOMPLETE, so
 * finished tasks are never paged in. Ids are selected in id order and resumed with id > ?, and
 * each batch is re-read and locked with for update. Both password columns are then rotated through
 * the shared rotateStringColumn helper.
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

public class ServerKeystoreImportTaskStrategy extends AbstractTableRotaterStrategy {
        
    public ServerKeystoreImportTaskStrategy(boolean isDryRun, JDBCHelper jdbcHelper, 
           SecureValueKeyRotaterFactory rotaterFactory, SQLDialect dialect) {
        
        super(isDryRun, jdbcHelper, rotaterFactory, dialect);
    }
    
    @Override
    protected String getPage1SqlBase() {
        return "select id"
             + " from ds_server_ks_import_task"
             + " where status = 'INCOMPLETE'"
             + " order by id";
    }
    
    @Override
    protected String getPageNSqlBase() {
        return "select id"
             + " from ds_server_ks_import_task"
             + " where id > ?"
             + " and status = 'INCOMPLETE'"
             + " order by id";
    }

    @Override
    public String getBatchSql() {
        return "select id, store_pass, entry_pass"
             + " from ds_server_ks_import_task"
             + " where id in (" + createBatchParamPlaceholders() + ")"
             + " for update";
    }

    @Override
    public boolean rotateBatchRow(ConnectionWrapper conn, ResultSet rs)
    throws SQLException, GeneralSecurityException, IOException {
        // The indexes follow the batch select list: id, store_pass, entry_pass.
        final int storePassColumn = 2;
        final int entryPassColumn = 3;
        
        // Both columns are rotated into separate variables before they are combined, so a change
        // to the store password can never short-circuit the rotation of the entry password.
        boolean storePassChanged = rotateStringColumn(rs, storePassColumn);
        boolean entryPassChanged = rotateStringColumn(rs, entryPassColumn);
        
        return storePassChanged || entryPassChanged;
    }

	@Override
	public String getTableName() {
		return "ds_server_ks_import_task";
	}

}
