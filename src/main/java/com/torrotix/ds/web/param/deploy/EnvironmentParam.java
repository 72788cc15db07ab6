/*
 * Resolves a request parameter into an Environment, by UUID through an EnvironmentFactory or by
 * name within the application of an optional ApplicationParam. The public String and UUID
 * constructors start with no ApplicationParam, so a name finds nothing unless setApplicationParam
 * is called before parsing. The factory is the FactoryLookup one unless the package-private
 * constructor supplies another.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

/**
 * This converter extracts an environment from a database, for a given name or id
 * Should be instantiated with an ApplicationParam, if one exists, to help verify 
 * the location of the environment
 * 
 */
public class EnvironmentParam extends AbstractParam<Environment> {
    private ApplicationParam appParam = null;
    /**
     * The initializer gives the shared FactoryLookup factory. The package-private constructor
     * overwrites it with the caller's factory after super has returned.
     */
    private EnvironmentFactory environmentFactory = FactoryLookup.getEnvironmentFactory();
    
    EnvironmentParam(ApplicationParam appParam, String envParam, EnvironmentFactory environmentFactory) {
		super(envParam);
        // A null factory is rejected here, so a missing factory shows up at construction instead
        // of at the first id lookup.
        if (environmentFactory == null) {
            throw new NullPointerException();
        }
        this.environmentFactory = environmentFactory;
        this.appParam = appParam;
	}
    
	public EnvironmentParam(ApplicationParam appParam, String envParam) {
		super(envParam);
        this.appParam = appParam;
	}

    public EnvironmentParam(Environment value) {
        super(value);
        environmentFactory = FactoryLookup.getEnvironmentFactory();
    }

    public EnvironmentParam(String param) throws WebApplicationException {
        // Routes through the package-private constructor with no ApplicationParam, which leaves
        // by-name lookup off until setApplicationParam is called.
        this(null, param, FactoryLookup.getEnvironmentFactory());
    }
    
    public EnvironmentParam(UUID param) throws WebApplicationException {
        this(param.toString());
    }

	public void setApplicationParam(ApplicationParam applicationParam) {
    	appParam = applicationParam;
    }

	@Override
	protected Environment parse(String envParam) throws Throwable {
        return parseByIdThenName(
                this::attemptUUIDConversion,
                environmentFactory::getEnvironmentForId,
                name -> {
                    // Names are only searched inside one application. With no ApplicationParam, or
                    // one whose value is null, this yields null.
                    if(appParam == null) {
                        return null;
                    }
                    final Application app = appParam.getValue();
                    if(app == null) {
                        return null;
                    }
                    return app.getEnvironment(name);
                },
                i18nMsg("No environment for given name/id"));
	}

}
