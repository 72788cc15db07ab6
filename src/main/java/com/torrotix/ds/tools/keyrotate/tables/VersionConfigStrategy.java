/*
 * Rotates secure values inside version-config records in vc_persistent_record and, while doing so,
 * moves any uncompressed data into the compressed column. Every row is paged, with no content
 * filter: ids are read in order and later pages resume with id > ?. Each batch is re-read with
 * both data columns and locked. rotateBatchRow reads whichever column holds data, rotates it and
 * writes the result in compressed form.
 */
package com.torrotix.ds.tools.keyrotate.tables;

import com.torrotix.ds.tools.keyrotate.Cmp;
import com.torrotix.ds.tools.keyrotate.ConnectionWrapper;
import com.torrotix.ds.tools.keyrotate.JDBCHelper;
import com.torrotix.ds.tools.keyrotate.SecureValueKeyRotater;
import com.torrotix.ds.tools.keyrotate.SecureValueKeyRotaterFactory;
import com.torrotix.ds.tools.utils.db.SQLDialect;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class VersionConfigStrategy extends AbstractTableRotaterStrategy {
        
    public VersionConfigStrategy(boolean isDryRun, JDBCHelper jdbcHelper, 
           SecureValueKeyRotaterFactory rotaterFactory, SQLDialect dialect) {
        
        super(isDryRun, jdbcHelper, rotaterFactory, dialect);
    }

    @Override
    protected String getPage1SqlBase() {
        return "select id"
                + " from vc_persistent_record"
                + " order by id";
    }
    
    @Override
    protected String getPageNSqlBase() {
        return "select id"
                + " from vc_persistent_record"
                + " where id > ?"
                + " order by id";
   }

    @Override
    public String getBatchSql() {
        return "select id, persistent_data, compressed_data"
                + " from vc_persistent_record"
                + " where id in (" + createBatchParamPlaceholders() + ")"
                + " for update";
    }

    @Override
    public boolean rotateBatchRow(ConnectionWrapper conn, ResultSet rs)
    throws IOException, SQLException, GeneralSecurityException {       
        JDBCHelper jdbcHelper = getJdbcHelper();
        SecureValueKeyRotater rotater = getRotater();
        boolean dryRun = isDryRun();
        
        final int idColumn = 1;
        final int persistentDataColumn = 2;
        final int compressedDataColumn = 3;
        
        String id = rs.getString(idColumn);
        String persistentData = jdbcHelper.getClob(rs, persistentDataColumn);
        String compressedData = jdbcHelper.getCompressedData(rs, compressedDataColumn);

        // Only one of the two columns may hold data, so a row with both stops processing with an
        // unchecked exception instead of picking one of them.
        if (persistentData != null && compressedData != null) {
            throw new RuntimeException(
                      "VC row contains both compressed and uncompressed data: id="
                      + id);
        }

        // Both columns are passed to the rotater even though at most one is non-null, and the
        // branches below choose based on which result came back.
        String newPersistentData = rotater.rotate(persistentData);
        String newCompressedData = rotater.rotate(compressedData);
        boolean update = false;

        // Any row whose rotated uncompressed data is non-null counts as updated, even if no secure
        // value changed, because the data still moves to the compressed column. The two staged
        // writes leave the row with only the compressed copy.
        if (newPersistentData != null) {
            // move the rotated uncompressed data into the compressed column
            if (!dryRun) {
                jdbcHelper.updateClob(rs, persistentDataColumn, null);
                jdbcHelper.updateCompressedData(rs, compressedDataColumn, newPersistentData);
            }

            update = true;
        } else if (Cmp.isChanged(compressedData, newCompressedData)) {
            // update compressedData
            if (!dryRun) {
                jdbcHelper.updateCompressedData(rs, compressedDataColumn, newCompressedData);
            }

            update = true;
        }
        
        return update;
    }

	@Override
	public String getTableName() {
		return "vc_persistent_record";
	}
}
