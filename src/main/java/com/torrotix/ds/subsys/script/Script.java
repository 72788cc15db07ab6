/*
 * A named, versioned script (such as a post-processing script of plugin steps) guarded by its own
 * security resource: a name, a description and the script text.
 */
package com.torrotix.ds.subsys.script;

import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.ds.security.UDSecured;

import java.util.UUID;

public interface Script extends Persistent, UDSecured {

    UUID getId();

    @Override
    PersistenceData getPersistenceData();

    @Override
    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    /**
     * @return the script text
     */
    String getBody();

    void setBody(String body);

    /**
     * Mark the script deleted.
     */
    void delete();
}
