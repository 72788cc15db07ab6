/*
 * Rotates the encrypted impersonation password stored on ds_resource rows. Ids are paged only for
 * rows where the password is set, in id order, so each later page can resume with id > ?. Each
 * batch is re-read and locked with for update, and the per-row work is handed to the shared
 * rotateStringColumn helper for the password column.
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

public class ResourceStrategy extends AbstractTableRotaterStrategy {
        
    public ResourceStrategy(boolean isDryRun, JDBCHelper jdbcHelper, 
           SecureValueKeyRotaterFactory rotaterFactory, SQLDialect dialect) {
        
        super(isDryRun, jdbcHelper, rotaterFactory, dialect);
    }
    
    @Override
    protected String getPage1SqlBase() {
        return "select id"
             + " from ds_resource"
             + " where impersonation_password is not null"
             + " order by id";
    }
    
    @Override
    protected String getPageNSqlBase() {
        return "select id"
             + " from ds_resource"
             + " where id > ?"
             + " and impersonation_password is not null"
             + " order by id";
    }

    @Override
    public String getBatchSql() {
        return "select id, impersonation_password"
             + " from ds_resource"
             + " where id in (" + createBatchParamPlaceholders() + ")"
             + " for update";
    }

    @Override
    public boolean rotateBatchRow(ConnectionWrapper conn, ResultSet rs)
    throws IOException, SQLException, GeneralSecurityException {
        // Column 2 is the password as it appears in getBatchSql's select list, so any change to
        // that list must also change this index.
        final int passwordColumn = 2;
        
        return rotateStringColumn(rs, passwordColumn);
    }
	
	@Override
	public String getTableName() {
		return "ds_resource";
	}
}
