/*
 * Stores a secured object's security resource id and resource type name as two metadata entries.
 * Objects that do not implement Secured produce none. The filters limit the generator to component
 * and application templates, environment templates and generic processes.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.ds.ServerConstants;
import com.torrotix.security.Secured;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SecurityMetadataGenerator extends AbstractGenericMetadataGenerator {
    /**
     * Keys for the two entries written for each secured object.
     */
    public static final String RESOURCE_ID = "securityResourceId";
    public static final String RESOURCE_TYPE_NAME = "securityResourceTypeName";
    
    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#getGeneratorVersion()
     */
    @Override
    public int getGeneratorVersion() {
        // Version 3 of this generator's output; it is reported through getGeneratorVersion.
        return 3;
    }

    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#generateMetadata(com.torrotix.air.vc.PersistentRecord,
     * com.torrotix.air.vc.Persistent)
     */
    @Override
    public Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent p) {
        Set<RecordMetadata> result = new HashSet<RecordMetadata>();
        
        if (p instanceof Secured) {
            Secured secured = (Secured) p;

            String resourceId = secured.getSecurityResourceId();
            // getResourceType() is dereferenced without a null check, so every Secured object
            // reaching this line must return a resource type. The resource id is stored exactly as
            // returned.
            String resourceType = secured.getResourceType().getName();
            
            result.add(makeMetadata(record, RESOURCE_ID, resourceId));
            result.add(makeMetadata(record, RESOURCE_TYPE_NAME, resourceType));
        }
        
        return result;
    }

    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#getGeneratorDisplayName()
     */
    @Override
    public String getGeneratorDisplayName() {
        return TranslateUtil.i18n("Security Metadata Generator");
    }
    
    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#getFilters()
     */
    @Override
    public Collection<GeneratorFilter> getFilters() {
        Set<GeneratorFilter> result = new HashSet<GeneratorFilter>();
        
        // Component Template
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, 
                GeneratorFilterComparison.EQ, "componentTemplates"));

        // Application Template
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, 
                GeneratorFilterComparison.EQ, "applicationTemplates"));
        
        // Environment Template
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, 
                GeneratorFilterComparison.LIKE, "applicationTemplates/%/environmentTemplates"));
        
        // Generic Process
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, 
                GeneratorFilterComparison.EQ, "processes"));

        return result;
    }

    @Override
    public UUID getLockId() {
        return ServerConstants.SECURITY_META_LOCK;
    }

}
