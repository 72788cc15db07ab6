/*
 * A metadata generator whose background indexing must finish before the server starts, because
 * the server reads its table during start. It keeps its rows in a table of its own, which it
 * clears per object itself unless told to skip that.
 */
package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;

import java.util.Collection;

public interface PreStartRecordMetadataGenerator
extends RecordMetadataGenerator {

    /**
     * @param skipMetadataRemoval true to keep the rows already stored for the object (a full
     *        reindex that cleared the table first), false to replace them
     */
    Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent p,
            boolean skipMetadataRemoval);

    /**
     * @return the entity name of the rows this generator writes
     */
    String getMetadataTableName();
}
