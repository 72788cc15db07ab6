/*
 * Base class for persistent scripts, holding a name, an optional description, a body and an id.
 * PersistenceData tracks whether the object has changed or been deleted. The constructor for a new
 * script keeps the generated id. The constructor for a stored script takes the given id and clears
 * the dirty flag, so loading a script does not count as a change. Setters store a value and mark
 * the object dirty only when assertFieldEdit returns true. Equality and hashing use only the
 * concrete class and the id.
 */
package com.torrotix.ds.subsys.script;

import com.torrotix.air.vc.PersistenceData;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.security.SecuredAbstractPersistent;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;

import java.util.UUID;

/**
 * Entry point for script implementation
 */
public abstract class AbstractScript extends SecuredAbstractPersistent implements Script {
    private static final long serialVersionUID = 6999732150611518069L;

    private PersistenceData persistenceData = new PersistenceData(this, true);

    /**
     * Every instance gets a fresh id here, and the stored-script constructor then replaces it with
     * the given one.
     */
    private UUID id     = IDGenerator.createID();

    protected String name;
    protected String description;
    protected String body;


    /**
     * Constructor for new Script.
     * @param name
     * @param description
     * @param body
     * @param resource
     */
    protected AbstractScript(String name, String description, String body, SecurityResource resource) {
        super(resource);
        Check.nonNull(name, "name");
        Check.nonNull(body, "body");
        // Only the name is checked for control characters; description may be null, and body is
        // unchecked apart from the null check.
        Validate.checkStringForControlCharacters(name);

        this.name = name;
        this.description = description;
        this.body = body;
    }


    /**
     * Constructor for persisted Script
     * @param id
     * @param name
     * @param description
     * @param body
     * @param resource
     */
    protected AbstractScript(UUID id, String name, String description, String body, SecurityResource resource) {
        // Unlike the new-script constructor, this one passes false to the superclass along with
        // the resource.
        super(resource, false);
        Check.nonNull(name, "name");
        Check.nonNull(body, "body");
        Validate.checkStringForControlCharacters(name);

        this.id = id;
        this.name = name;
        this.description = description;
        this.body = body;
        // Cleared last, so a script just rebuilt from storage reports no pending changes.
        this.persistenceData.setDirty(false);
    }


    /**
     * Returns the id
     * @return
     */
    public UUID getId() {
        return this.id;
    }


    @Override
    public PersistenceData getPersistenceData() {
        return this.persistenceData;
    }


    /**
     * Sets the Script name
     * @param n
     */
    @Override
    public void setName(String n) {
        // Validation runs before the edit check, so a name with control characters is rejected
        // even if it would not otherwise be stored.
        Validate.checkStringForControlCharacters(n);

        // The field and the dirty flag change only when assertFieldEdit, given the new and current
        // values, returns true.
        if (assertFieldEdit(n, this.name)) {
            this.name = n;
            this.persistenceData.setDirty(true);
        }
    }


    /**
     * Returns the script name
     * @return
     */
    @Override
    public String getName() {
        return this.name;
    }


    /**
     * Sets the Script description
     * @param d
     */
    @Override
    public void setDescription(String d) {
        if(assertFieldEdit(d, this.description)) {
            this.description = d;
            this.persistenceData.setDirty(true);
        }
    }


    /**
     * Returns the Script description
     * @return
     */
    @Override
    public String getDescription() {
        return this.description;
    }


    @Override
    public void setBody(String body) {
        if(assertFieldEdit(body, this.body)) {
            this.body = body;
            this.persistenceData.setDirty(true);
        }
    }


    @Override
    public String getBody() {
        return this.body;
    }


    /**
     * Marks the script as deleted.
     */
    public void delete() {
        // Only sets the deleted flag on the persistence data; the fields keep their values.
        this.persistenceData.setDeleted(true);
    }


    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof AbstractScript) {
            AbstractScript other = (AbstractScript) obj;

            // The concrete classes must match, so two different subclasses with the same id are
            // never equal.
            result = other.getClass().equals(this.getClass())
                && other.getId().equals(this.getId());
        }

        return result;
    }


    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 1;
        // Built from the same two inputs equals compares, so equal scripts always produce equal
        // hashes.
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + this.getId().hashCode();
        return hash;
    }


    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + this.getId() + " (" + this.getName() + ")";
    }
}
