/*
 * Generic base for script factories built on VCFactory, typed by the script class S that a
 * concrete factory returns. It declares the operations each subclass supplies: listing all
 * scripts, looking one up by id, creating one with a security resource, and giving the
 * version-control base path under which its scripts are stored.
 */
package com.torrotix.ds.subsys.script;

import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;
import java.util.UUID;

/**
 *  Entry point for the Scripts factories for the implementation of the version control
 */
public abstract class AbstractScriptFactory<S extends Script> extends VCFactory {
    /**
     * Constructor.
     * @param securityResourceFactory
     * @param teamFactory
     */
    protected AbstractScriptFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    
    /**
     * Gets a list of all Scripts.
     * @return The list of all the scripts
     */
    public abstract List<S> getAllScripts();

    
    /**
     * Gets the Script with the specified id.
     * @param id the script's id.
     * @return the script corresponding to the given id.
     */
    public abstract S getScript(UUID id);

    
    /**
     * Creates a new Script.
     * @param name script name
     * @param description script description
     * @param body script body
     * @param resource the SecurityResource to associate 
     * with the new Script, cannot be null
     * @return script created 
     */
    public abstract S createScript(String name, String description, String body, SecurityResource resource);
    
    
    /**
     * @return the base path of the scripts in version control
     */
    protected abstract String getVCBasePath();
}
