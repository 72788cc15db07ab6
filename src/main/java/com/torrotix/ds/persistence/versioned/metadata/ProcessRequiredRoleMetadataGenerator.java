/*
 * Records a process's required role id as a single requiredRoleId metadata entry. An entry is
 * produced only for a RoleLimitedProcess whose role id is non-empty; any other object gives an
 * empty collection. The filters cover processes under components, component templates and
 * applications, plus environment approval processes.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.subsys.process.RoleLimitedProcess;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Generates Metadata for processes that have a RequiredRoleId.
 *
 */
public class ProcessRequiredRoleMetadataGenerator extends AbstractGenericMetadataGenerator {
    
    /**
     * Key stored with the role id value; it is public so other code can look up entries by the
     * same name.
     */
    public static final String PROCESS_REQUIRED_ROLE_ID = "requiredRoleId";

    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#getGeneratorVersion()
     */
    @Override
    public int getGeneratorVersion() {
        return 1;
    }

    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#generateMetadata(com.torrotix.air.vc.PersistentRecord,
     * com.torrotix.air.vc.Persistent)
     */
    @Override
    public Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent p) {

        Set<RecordMetadata> result = new HashSet<RecordMetadata>();
        
        if (p instanceof RoleLimitedProcess) {
            RoleLimitedProcess process = (RoleLimitedProcess) p;
            String requiredRoleId = process.getRequiredRoleId();
            // StringUtils.isEmpty treats null and "" the same, so a process without a role gets no
            // row instead of an empty-valued one. A whitespace-only id such as " " is not empty
            // and would be stored.
            if (!StringUtils.isEmpty(requiredRoleId)) {
                result.add(makeMetadata(record, PROCESS_REQUIRED_ROLE_ID, requiredRoleId));
            }
        }
        
        return result;
    }

    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#getGeneratorDisplayName()
     */
    @Override
    public String getGeneratorDisplayName() {
        return TranslateUtil.i18n("Process Role Metadata Generator");
    }

    /**
     * @see com.torrotix.air.vc.metadata.RecordMetadataGenerator#getFilters()
     */
    @Override
    public Collection<GeneratorFilter> getFilters() {
        Set<GeneratorFilter> result = new HashSet<GeneratorFilter>();
        
        // Component and Component Template Processes
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, 
                GeneratorFilterComparison.LIKE, "componentTemplates/%/processes"));
        // In LIKE, % matches any run of characters, so this matches the processes directory of any
        // component id, for example components/<id>/processes.
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, 
                GeneratorFilterComparison.LIKE, "components/%/processes"));

        // Application Processes
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, 
                GeneratorFilterComparison.LIKE, "applications/%/processes"));
        
        // Application Approval Processes
        result.add(new GeneratorFilter(GeneratorFilterField.PATH, 
                GeneratorFilterComparison.LIKE, "applications/%/environments/%/approvalProcess"));

        // The approval filter uses PATH rather than DIRECTORY, matching a record whose own path
        // ends in approvalProcess under any application and environment.
        return result;
    }

    @Override
    public UUID getLockId() {
        return ServerConstants.PROCESS_REQ_ROLE_META_LOCK;
    }
}
