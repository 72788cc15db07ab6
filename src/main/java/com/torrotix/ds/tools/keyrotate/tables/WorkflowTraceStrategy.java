/*
 * Rotates encryption in the rows of wf_workflow_trace, which hold trace text either as a plain
 * clob or as an encrypted binary blob. Every row id is paged in order, and each batch is re-read
 * with both data columns and locked with for update. rotateBatchRow then sends the populated
 * column to rotateData or rotateCompressedData. For blobs it first re-encrypts the secure values
 * inside the decoded trace, and only when none of them changed does it re-encrypt the blob itself.
 * Key references, key replacements, failed decryptions and unknown keys are recorded in this
 * table's statistics.
 */
package com.torrotix.ds.tools.keyrotate.tables;

import com.torrotix.air.workflow.trace.TraceStringCodec;
import com.torrotix.commons.util.crypto.CryptBinaryUtil;
import com.torrotix.commons.util.crypto.CryptException;
import com.torrotix.commons.util.crypto.UnknownKeyException;
import com.torrotix.ds.tools.keyrotate.Cmp;
import com.torrotix.ds.tools.keyrotate.ConnectionWrapper;
import com.torrotix.ds.tools.keyrotate.JDBCHelper;
import com.torrotix.ds.tools.keyrotate.KeyRotateStats;
import com.torrotix.ds.tools.keyrotate.SecureValueKeyRotaterFactory;
import com.torrotix.ds.tools.utils.db.SQLDialect;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class WorkflowTraceStrategy extends AbstractTableRotaterStrategy {
    
    private final CryptBinaryUtil cryptBinaryUtil;
    
    private final TraceStringCodec traceStringCodec;
    
    /**
     * Statistics for this table only, looked up once in the constructor under the name that
     * getTableName returns.
     */
    private final KeyRotateStats.TableStats tableStats;
    
    public WorkflowTraceStrategy(boolean isDryRun, JDBCHelper jdbcHelper, 
           SecureValueKeyRotaterFactory rotaterFactory, SQLDialect dialect, 
           CryptBinaryUtil cryptBinaryUtil, TraceStringCodec traceStringCodec, 
           KeyRotateStats stats) {
        
        super(isDryRun, jdbcHelper, rotaterFactory, dialect);
        
        this.cryptBinaryUtil = Objects.requireNonNull(cryptBinaryUtil);
        this.traceStringCodec = Objects.requireNonNull(traceStringCodec);
        this.tableStats = stats.getTableStats(getTableName());
    }
    
    @Override
    protected String getPage1SqlBase() {
        return "select id"
              + " from wf_workflow_trace"
              + " order by id";
    }
    
    @Override
    protected String getPageNSqlBase() {
        return "select id"
              + " from wf_workflow_trace"
              + " where id > ?"
              + " order by id";
     }

    @Override
    public String getBatchSql() {
        return "select id, workflow_trace_data, compress_trace_data"
                + " from wf_workflow_trace"
                + " where id in (" + createBatchParamPlaceholders() + ")"
                + " for update";
    }
    
    @Override
    public boolean rotateBatchRow(ConnectionWrapper conn, ResultSet rs)
    throws IOException, SQLException, GeneralSecurityException {
        JDBCHelper jdbcHelper = getJdbcHelper();
        final int idColumn = 1;
        final int dataColumn = 2;
        final int compressedDataColumn = 3;
        
        String id = rs.getString(idColumn);
        String data = jdbcHelper.getClob(rs, dataColumn);
        byte[] compressedData = jdbcHelper.getBlob(rs, compressedDataColumn);

        // Data lives in at most one column, so a row with both set is treated as corrupt and
        // raises an unchecked exception.
        if (data != null && compressedData != null) {
            throw new RuntimeException(
                      "WF trace row contains both compressed and uncompressed data: id="
                      + id);
        }

        // Because of the check above, at most one of these two calls does any work, and each
        // returns false for a null column.
        boolean cdChanged = rotateCompressedData(rs, compressedDataColumn, 
                compressedData);
            
        boolean dChanged = rotateData(rs, dataColumn, data);

        return cdChanged || dChanged;
    }

    private boolean rotateData(ResultSet rs, int index, String data)
    throws SQLException, GeneralSecurityException {
        if (data == null) {
            return false;
        }
        
        JDBCHelper jdbcHelper = getJdbcHelper();
        
        String newData = getRotater().rotate(data);

        // This comparison is by reference, so the row counts as changed only when rotate returns a
        // different String object.
        if (newData != data && !isDryRun()) {
            jdbcHelper.updateClob(rs, index, newData);
        }
        
        return newData != data;
    }
    
    private boolean rotateCompressedData(ResultSet rs, int index, byte[] compressedData)
    throws SQLException, GeneralSecurityException {
        if (compressedData == null) {
            return false;
        }
        
        try {
            // The alias of the key that encrypted the blob is recorded before any rotation, so
            // every readable blob counts as a reference even when nothing changes.
            String compressedDataKey = cryptBinaryUtil.getKeyAlias(compressedData);
            
            tableStats.recordKeyReference(compressedDataKey);
            
            JDBCHelper jdbcHelper = getJdbcHelper();
            
            String compressedDataString = traceStringCodec.decodeBlob(compressedData);
            // First pass: rotate the secure values embedded in the decoded trace text.
            String newCompressedDataString = getRotater().rotate(compressedDataString);
            boolean rotated = Cmp.isChanged(compressedDataString, newCompressedDataString);
            
            if (rotated) {
                byte[] newCompressedData = traceStringCodec.encodeBlob(newCompressedDataString);
                String newCompressedDataKey = cryptBinaryUtil.getKeyAlias(newCompressedData);
                
                // Re-encoding may or may not move the blob to a new key, so a replacement is
                // recorded only when the alias differs. For example, old alias A with new alias B
                // records A, while A with A records nothing.
                if (!compressedDataKey.equals(newCompressedDataKey)) {
                    tableStats.recordKeyReplacement(compressedDataKey);
                }
                
                if (!isDryRun()) {
                    jdbcHelper.updateBlob(rs, index, newCompressedData);
                }
            }
            else {
                // Second pass, reached only when no embedded value changed: the whole blob is
                // re-encrypted, and any resulting change counts as a replacement of the old key.
                byte[] newCompressedData = cryptBinaryUtil.rotate(compressedData);
                
                rotated = Cmp.isChanged(compressedData, newCompressedData);
                
                if (rotated) {
                    tableStats.recordKeyReplacement(compressedDataKey);
                    
                    if (!isDryRun()) {
                        jdbcHelper.updateBlob(rs, index, newCompressedData);
                    }
                }
            }
            
            return rotated;
        }
        catch (CryptException e) {
            tableStats.recordFailedDecryption();
            
            if (e instanceof UnknownKeyException) {
                tableStats.recordUnknownKey(((UnknownKeyException) e).getAlias());
            }
        }
        
        return false;
    }
    
	@Override
	public String getTableName() {
		return "wf_workflow_trace";
	}
}
