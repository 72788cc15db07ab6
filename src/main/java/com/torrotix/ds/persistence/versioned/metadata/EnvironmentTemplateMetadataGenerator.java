/*
 * Produces index entries for environment templates stored under an application template. It always
 * adds the resource template id, and adds the external approval process id when one is set.
 * getFilters limits it to records whose directory matches
 * applicationTemplates/%/environmentTemplates, and getLockId returns the lock id defined in
 * ServerConstants.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class EnvironmentTemplateMetadataGenerator extends AbstractGenericMetadataGenerator {

    public static final String RESOURCE_TEMPLATE_ID = "resourceTemplateId";
    public static final String EXTERNAL_APPROVAL_PROCESS_ID = "externalApprovalProcessId";

    @Override
    public int getGeneratorVersion() {
        return 1;
    }

    @Override
    public Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent p) {
        Set<RecordMetadata> result = new HashSet<RecordMetadata>();

        // Any other persistent type yields an empty set rather than null.
        if (p instanceof EnvironmentTemplate) {
            final EnvironmentTemplate template = (EnvironmentTemplate) p;
            // toString is called directly, so a template reaching here must have a resource
            // template id; a null one throws NullPointerException.
            final String resourceTemplateId = template.getResourceTemplateId().toString();

            result.add(makeMetadata(record, RESOURCE_TEMPLATE_ID, resourceTemplateId));

            if (template.getExternalApprovalProcess() != null) {
                result.add(makeMetadata(record, EXTERNAL_APPROVAL_PROCESS_ID, template.getExternalApprovalProcess().getId().toString()));
            }
        }

        return result;
    }

    @Override
    public Collection<GeneratorFilter> getFilters() {
        Set<GeneratorFilter> result = new HashSet<GeneratorFilter>();

        // The % stands for the varying segment, so for example
        // applicationTemplates/abc/environmentTemplates matches.
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, GeneratorFilterComparison.LIKE, "applicationTemplates/%/environmentTemplates"));

        return result;
    }

    @Override
    public String getGeneratorDisplayName() {
        return TranslateUtil.i18n("Environment Template Metadata Generator");
    }

    @Override
    public UUID getLockId() {
        return ServerConstants.ENVIRONMENT_TEMPLATE_META_LOCK;
    }
}
