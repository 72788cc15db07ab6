/*
 * Settings of the versioned configuration store that the application supplies by subclassing:
 * the metadata generators run when records are written, the ones the background metadata
 * service runs before and after server start, how to act as administrator while indexing, and
 * the session size limit. The defaults have no generators and no limit.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.PreStartRecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;

import java.util.ArrayList;
import java.util.List;

public class VCConfiguration {

    /**
     * @return the generators run for every record written
     */
    public List<RecordMetadataGenerator> getMetadataGenerators() {
        return new ArrayList<RecordMetadataGenerator>();
    }

    /**
     * @return the generators whose background indexing completes before the server starts
     */
    public List<PreStartRecordMetadataGenerator> getPreStartMetadataGenerators() {
        return new ArrayList<PreStartRecordMetadataGenerator>();
    }

    /**
     * @return the generators indexed in the background after start
     */
    public List<RecordMetadataGenerator> getPostStartMetadataGenerators() {
        List<RecordMetadataGenerator> result = getMetadataGenerators();
        for (PreStartRecordMetadataGenerator preStart : getPreStartMetadataGenerators()) {
            result.removeIf(g -> g.getClass().equals(preStart.getClass()));
        }
        return result;
    }

    /**
     * @return the generator a stored scan state belongs to, or null if none is configured
     */
    public RecordMetadataGenerator getMetadataGeneratorForState(RecordMetadataGeneratorState state) {
        if (state == null) {
            return null;
        }
        for (RecordMetadataGenerator generator : getMetadataGenerators()) {
            if (generator.getClass().getName().equals(state.getMetadataGeneratorName())) {
                return generator;
            }
        }
        return null;
    }

    /**
     * Called on the metadata service thread before it reads the store, so that read interceptors
     * let it see everything. Nothing to do without security.
     */
    public void setAdminSecurity() {
        // no security in the base configuration
    }

    /**
     * @return the most persistent objects a session may load, 0 for no limit
     */
    public int getMaxSessionSize() {
        return 0;
    }
}
