/*
 * Base for metadata generators that produce simple key/value entries for a persistent record.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.GenericRecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;

/*
 * Useful abstraction to remove some boiler plate and reduce repetition.
 */
public abstract class AbstractGenericMetadataGenerator implements RecordMetadataGenerator {

    /**
     * getClass() records the concrete subclass, for example ProcessMetadataGenerator, as the
     * entry's generator, so subclasses do not pass themselves in.
     */
    protected GenericRecordMetadata makeMetadata(PersistentRecord record, String key, String value) {
        return new GenericRecordMetadata(record, getClass(), key, value);
    }
}
