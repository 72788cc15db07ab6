/*
 * Propagates changes when an application or environment template is written, updating the
 * applications or environments that follow the template's latest version. Writes with no path, or
 * whose path matches neither template pattern, do nothing.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.interceptors.WriteInterceptor;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;

import java.util.regex.Matcher;

public class TemplateWriteInterceptor implements WriteInterceptor {

    @Override
    public void interceptWrite(Persistent p) {
        PersistenceData persistenceData = p.getPersistenceData();
        String path = persistenceData.getPath();
        if (path == null) {
            return;
        }
        // Applications using the latest template are updated first, and the template's tag changes
        // are committed after that.
        Matcher matcher = VCPathHelper.APPLICATION_TEMPLATE.matcher(path);
        if (matcher.matches()) {
            ApplicationTemplateFactory appTempFact = getApplicationTemplateFactory();
            ApplicationTemplate appTemplate = (ApplicationTemplate) p;
            appTempFact.updateAllApplicationsUsingLatestTemplate(appTemplate);
            appTemplate.commitTagChanges();
        }


        // The environment template pattern is checked on its own, not as an else branch of the
        // application template check.
        matcher = VCPathHelper.ENVIRONMENT_TEMPLATE.matcher(path);
        if (matcher.matches()) {
            EnvironmentTemplateFactory envTempFact = FactoryLookup.getEnvironmentTemplateFactory();
            EnvironmentTemplate envTemplate = (EnvironmentTemplate) p;
            envTempFact.updateAllEnvironmentsUsingLatestTemplate(envTemplate);
        }
    }

    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }
}
