/*
 * Concrete script type with no members of its own. One constructor forwards to the AbstractScript
 * constructor for a new script with a freshly generated id. The other forwards to the constructor
 * for a stored script, which takes the id from the caller and starts with no pending changes.
 */
package com.torrotix.ds.subsys.script;

import com.torrotix.security.SecurityResource;

import java.util.UUID;

/**
 *  Represents a Post Processing script 
 */
public class PostProcessingScript extends AbstractScript {
    private static final long serialVersionUID = 6990678227464285087L;

    
    /**
     * Constructor.
     * @param name of the script
     * @param description of the script
     * @param body of the script
     * @param resource
     */
    public PostProcessingScript(final String name, final String description, final String body, SecurityResource resource) {
        super(name, description, body, resource);
    }
    
    
    /**
     * Constructor.
     * @param id of the script
     * @param name of the script.
     * @param description of the script.
     * @param body of the script.
     * @param resource
     */
    public PostProcessingScript(final UUID id, final String name, final String description, final String body,
            SecurityResource resource) {
        super(id, name, description, body, resource);
    }
}
