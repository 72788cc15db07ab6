/*
 * Supplies this server's settings to the version-control layer: which metadata generators index
 * saved records, how to switch to administrator security, and a cap on session size read from a
 * system property. Each generator getter builds a fresh list of new generator instances on every
 * call, so a caller can change the returned list without affecting later calls. The three
 * generator lists differ only in where ProcessPluginUsageMetadataGenerator appears: it is in the
 * full list and the pre-start list, but not in the post-start list.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.vc.VCConfiguration;
import com.torrotix.air.vc.metadata.PreStartRecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.EnvironmentTemplateMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.PostProcessingScriptMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.ProcessPluginUsageMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.ProcessRequiredRoleMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.SecurityMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.TagMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.TemplateMetadataGenerator;
import com.torrotix.ds.security.UserLookup;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UDVCConfiguration extends VCConfiguration {

    private static final Logger log = Logger.getLogger(UDVCConfiguration.class);
    
    /**
     * Read once, when the class loads, with Integer.getInteger, so a missing or non-numeric
     * property gives 0; setting the property later does not change this value, and
     * getMaxSessionSize returns it as is.
     */
    static final int maxSessionSize = Integer.getInteger("server.vc.maxSessionSize", 0);
    
    static {
        // Only a positive value is logged; for example, -Dserver.vc.maxSessionSize=500 logs
        // "Limiting VC session size to 500 objects".
        if (maxSessionSize > 0) {
            log.info("Limiting VC session size to " + maxSessionSize + " objects");
        }
    }

    @Override
    public void setAdminSecurity() {
        // Replaces whatever user UserLookup currently holds; nothing here restores the previous
        // user afterwards.
        UserLookup.setUser(UserLookup.getAdminUser());
    }

    @Override
    public List<RecordMetadataGenerator> getMetadataGenerators() {
        List<RecordMetadataGenerator> metadataGenerators = new ArrayList<RecordMetadataGenerator>();
        metadataGenerators.add(new ProcessMetadataGenerator());
        metadataGenerators.add(new SecurityMetadataGenerator());
        metadataGenerators.add(new TagMetadataGenerator());
        metadataGenerators.add(new ProcessRequiredRoleMetadataGenerator());
        metadataGenerators.add(new TemplateMetadataGenerator());
        metadataGenerators.add(new EnvironmentTemplateMetadataGenerator());
        metadataGenerators.add(new ProcessPluginUsageMetadataGenerator());
        metadataGenerators.add(new PostProcessingScriptMetadataGenerator());
        return metadataGenerators;
    }

    @Override
    public List<PreStartRecordMetadataGenerator> getPreStartMetadataGenerators() {
        List<PreStartRecordMetadataGenerator> metadataGenerators = new ArrayList<PreStartRecordMetadataGenerator>();
        // The plugin-usage generator is the one left out of getPostStartMetadataGenerators, so the
        // pre-start and post-start lists together hold the same eight generators as
        // getMetadataGenerators.
        metadataGenerators.add(new ProcessPluginUsageMetadataGenerator());
        return metadataGenerators;
    }

    @Override
    public List<RecordMetadataGenerator> getPostStartMetadataGenerators() {
        List<RecordMetadataGenerator> metadataGenerators = new ArrayList<RecordMetadataGenerator>();
        metadataGenerators.add(new ProcessMetadataGenerator());
        metadataGenerators.add(new SecurityMetadataGenerator());
        metadataGenerators.add(new TagMetadataGenerator());
        metadataGenerators.add(new ProcessRequiredRoleMetadataGenerator());
        metadataGenerators.add(new TemplateMetadataGenerator());
        metadataGenerators.add(new EnvironmentTemplateMetadataGenerator());
        metadataGenerators.add(new PostProcessingScriptMetadataGenerator());
        return metadataGenerators;
    }

    @Override
    public int getMaxSessionSize() {
        return maxSessionSize;
    }
}
