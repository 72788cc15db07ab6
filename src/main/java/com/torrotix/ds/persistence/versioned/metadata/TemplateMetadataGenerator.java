/*
 * Records the id and name of component, application and environment templates as two metadata
 * entries each, under the keys id and name. Any other object produces nothing. The filters match
 * the top-level application and component template directories, plus environment templates nested
 * under any application template.
 */
package com.torrotix.ds.persistence.versioned.metadata;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TemplateMetadataGenerator
    extends AbstractGenericMetadataGenerator {
    /**
     * Key names shared by all three template kinds, so entries from different kinds use the same
     * keys and differ only by record.
     */
    public static final String TEMPLATE_ID = "id";
    public static final String TEMPLATE_NAME = "name";
    
    @Override
    public int getGeneratorVersion() {
        return 1;
    }

    @Override
    public Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent p) {
        Set<RecordMetadata> result = new HashSet<RecordMetadata>();

        // component templates
        if (p instanceof ComponentTemplate) {
            ComponentTemplate template = (ComponentTemplate) p;

            // getId() must be non-null; toString gives the 36-character hyphenated UUID form that
            // is stored as the value.
            String templateId = template.getId().toString();
            String templateName = template.getName();
            
            result.add(makeMetadata(record, TEMPLATE_ID, templateId));
            result.add(makeMetadata(record, TEMPLATE_NAME, templateName));
        }
        
        // application templates
        if (p instanceof ApplicationTemplate) {
            ApplicationTemplate template = (ApplicationTemplate) p;

            String templateId = template.getId().toString();
            String templateName = template.getName();
            
            result.add(makeMetadata(record, TEMPLATE_ID, templateId));
            result.add(makeMetadata(record, TEMPLATE_NAME, templateName));
        }
        
        // environment templates
        if (p instanceof EnvironmentTemplate) {
            EnvironmentTemplate template = (EnvironmentTemplate) p;

            String templateId = template.getId().toString();
            String templateName = template.getName();
            
            result.add(makeMetadata(record, TEMPLATE_ID, templateId));
            result.add(makeMetadata(record, TEMPLATE_NAME, templateName));
        }

        return result;
    }
    
    @Override
    public Collection<GeneratorFilter> getFilters() {
        Set<GeneratorFilter> result = new HashSet<GeneratorFilter>();
        
        // application templates
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, 
                GeneratorFilterComparison.EQ, "applicationTemplates"));

        // component templates
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, 
                GeneratorFilterComparison.EQ, "componentTemplates"));
        
        // environment templates
        result.add(new GeneratorFilter(GeneratorFilterField.DIRECTORY, 
                GeneratorFilterComparison.LIKE, "applicationTemplates/%/environmentTemplates"));

        return result;
    }

    @Override
    public String getGeneratorDisplayName() {
        // The display name goes through TranslateUtil.i18n, so it is returned in the current
        // locale where a translation exists.
        return TranslateUtil.i18n("Template Metadata Generator");
    }

    @Override
    public UUID getLockId() {
        return ServerConstants.TEMPLATE_META_LOCK;
    }


}
