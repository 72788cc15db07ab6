/*
 * Resolves a request parameter into an EnvironmentTemplate. A UUID is looked up through an
 * EnvironmentTemplateFactory. A name is looked up within the ApplicationTemplate of an optional
 * ApplicationTemplateParam. The factory is fixed at construction and is either the FactoryLookup
 * one or one passed in. The parent template param is set afterwards and only affects parses that
 * run after it is set.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;

import javax.ws.rs.WebApplicationException;

/**
 * Converter for a Environment Template Param
 */
public class EnvironmentTemplateParam extends AbstractParam<EnvironmentTemplate> {
    private ApplicationTemplateParam applicationTemplateParam = null;
    /**
     * Final, so the id lookup target cannot change after construction. The two-argument
     * constructor stores whatever factory it is given, including null.
     */
    private final EnvironmentTemplateFactory environmentTemplateFactory;

    public EnvironmentTemplateParam(EnvironmentTemplate value) {
        super(value);
        environmentTemplateFactory = FactoryLookup.getEnvironmentTemplateFactory();
    }

    public EnvironmentTemplateParam(String param, EnvironmentTemplateFactory factory) {
        super(param);
        environmentTemplateFactory = factory;
    }

    public EnvironmentTemplateParam(String param) throws WebApplicationException {
        this(param, FactoryLookup.getEnvironmentTemplateFactory());
    }

    public void setApplicationTemplateParam(ApplicationTemplateParam applicationTemplateParam) {
        this.applicationTemplateParam = applicationTemplateParam;
    }

    @Override
    protected EnvironmentTemplate parse(final String param) throws Throwable {
        return parseByIdThenName(
                this::attemptUUIDConversion,
                environmentTemplateFactory::getEnvironmentTemplateById,
            n -> {
                // Name lookup needs both a parent param and a non-null template value. If either
                // is missing, the result is null rather than a search across all templates.
                if(applicationTemplateParam == null) {
                    return null;
                }
                final ApplicationTemplate appTemplate = applicationTemplateParam.getValue();
                if(appTemplate == null) {
                    return null;
                }
                return appTemplate.getEnvironmentTemplate(n);
            },
            i18nMsg("No environment template found for given id"));
    }
}
