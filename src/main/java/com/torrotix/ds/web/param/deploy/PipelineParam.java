/*
 * Resolves a request parameter into a Pipeline, by UUID or by name within an optional
 * ApplicationParam's application. The withLock flag switches both lookups to the factory's locked
 * variants. The flag and the application param are only read inside byId and byName, so they
 * affect only parses that run after they are set. Without an ApplicationParam a name yields null.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.pipeline.Pipeline;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

/**
 * This converter extracts a pipeline from a database, for a given name or id
 * Should be instantiated with an ApplicationParam, if one exists, to help verify
 * the location of the pipeline.
 * Optionally, can lock the pipeline to prevent modification while an action is being performed.
 */
public class PipelineParam extends AbstractParam<Pipeline> {
    private final PipelineFactory pipelineFactory;
    private ApplicationParam applicationParam;
    /**
     * Chosen per instance through withLock. It selects getLocked* over the plain lookups on both
     * the id and name paths.
     */
    private boolean lock = false;
    
    public PipelineParam(Pipeline value) {
        super(value);
        this.pipelineFactory = FactoryLookup.getPipelineFactory();
    }

    public PipelineParam(String param) throws WebApplicationException {
        super(param);
        this.pipelineFactory = FactoryLookup.getPipelineFactory();
    }
    
    public PipelineParam(UUID uuid) throws WebApplicationException {
        this(uuid.toString());
    }

    public void setApplicationParam(ApplicationParam applicationParam) {
        this.applicationParam = applicationParam;
    }
    
    @Override
    protected Pipeline parse(String param) throws Throwable {
        return parseByIdThenName(
                this::attemptUUIDConversion,
                this::byId,
                this::byName,
                i18nMsg("No pipeline for given name/id"));
    }
    
    private Pipeline byName(String name) {
        // The name lookup needs an application. The application value itself is passed through to
        // the factory unchecked, even if it is null.
        if(applicationParam != null) {
            if(lock) {
                return pipelineFactory.getLockedPipelineForName(name, applicationParam.getValue());
            }
            return pipelineFactory.getPipelineForName(name, applicationParam.getValue());
        }
        return null;
    }

    /**
     * The id path needs no application, so a UUID resolves whether or not setApplicationParam was
     * called.
     */
    private Pipeline byId(UUID id) {
        if(lock) {
            return pipelineFactory.getLockedPipelineForId(id);
        }
        return pipelineFactory.getPipelineForId(id);
    }

    /**
     * Returns this, so it can be chained onto construction, e.g. new PipelineParam(s).withLock().
     */
    public PipelineParam withLock() {
        lock = true;
        return this;
    }
}
