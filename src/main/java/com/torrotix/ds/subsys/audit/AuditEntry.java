/*
 * Persists one audit record to ds_audit_entry: who acted, from which IP address, what event
 * happened to which object, its status and when. Each constructor assigns a fresh id, the current
 * time in milliseconds and deletable true, then fills the user and event fields, so a new entry is
 * complete without setters; only deletable can change afterwards. The constructors chain from the
 * current user, to an explicit user, to an explicit user plus IP address, while a separate
 * constructor takes only a user name. When the "AuditLog" logger has debug enabled, each new entry
 * is also written there as one comma-joined line.
 */
package com.torrotix.ds.subsys.audit;

import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name="ds_audit_entry")
public class AuditEntry
extends AbstractEntity<UUID> {

    @SuppressWarnings("unused")
    private static final long serialVersionUID = 6155534141164385597L;

    /**
     * Uses the named "AuditLog" logger rather than a per-class logger, so its level is set on its
     * own.
     */
    private static Logger auditLogger = Logger.getLogger("AuditLog");
    
    /*
     * The unique ID.
     */
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    /*
     * The id of the user who created the entry.
     */
    @Column(name="user_id")
    @Length(min=1, max=64)
    private String userId;
    
    /**
     * Maps the same user_id column as userId but read-only, so only userId is written. This field
     * is filled when an entry is loaded from the database and stays null on an entry built in
     * memory, which makes getUserDisplayName return null until then.
     */
    @JoinColumn(name="user_id", insertable=false, updatable=false)
    @ManyToOne(fetch=FetchType.EAGER)
    private SecurityUser user;
    
    /*
     * The name of the user who created the entry.
     */
    @Column(name="user_name")
    @Length(max=255)
    private String userName;
    
    /*
     * The description.
     */
    @Column(name="description")
    @Length(max=255)
    private String description;
    
    /**
     * The type of event.
     */
    @NotNull
    @Column(name="event_type")
    @Length(max=255)
    private String eventType;
    
    /*
     * The type of object the entry refers to, if any.
     */
    @Column(name="obj_type")
    @Length(max=255)
    private String objType;
    
    /*
     * The name of the object the entry refers to, if any.
     */
    @Column(name="obj_name")
    @Length(max=255)
    private String objName;
    
    /*
     * The ID of the object the entry refers to, if any.
     */
    @Column(name="obj_id")
    @Length(max=255)
    private String objId;
    
    /*
     * The UTC date stamp (in milliseconds).
     */
    @NotNull
    @Column(name="created_date")
    private long date;
    
    /*
     * The status of the event.
     */
    @NotNull
    @Column(name="status")
    @Length(max=64)
    private String status;
    
    /*
     * If false, then it can't be deleted through normal means.
     */
    @Column(name="deletable")
    @Type(type="yes_no")
    private Boolean deletable;

    /*
     * The IP address of the user who created the entry.
     */
    @Column(name="ip_address")
    private String ipAddress;
    
    /**
     * No-argument constructor for Hibernate to instantiate loaded rows; it sets no fields.
     */
    protected AuditEntry() {
    }

    /**
     * Creates a new audit entry, taking the user and their IP address from the current context.
     * @param eventType  the type of the event
     * @param description  the description of the event
     * @param objType  the type of object (or null)
     * @param objName  the name of the object (or null)
     * @param objId The ID of the object (or null)
     * @param status  the status (success/failed/aborted/etc.)
     */
    AuditEntry(String eventType, String description, String objType, String objName, String objId, String status) {
        // UserLookup.getUser() supplies the acting user; if it yields null, the entry has no user
        // id or name and the IP address stays null.
        this(UserLookup.getUser(), eventType, description, objType, objName, objId, status);
    }

    /**
     * Creates a new audit entry for the given user.
     * this will get the user's IP address, if there is one.
     * @param user  the user who created this entry
     * @param eventType  the type of the event
     * @param description  the description of the event
     * @param objType  the type of object (or null)
     * @param objName  the name of the object (or null)
     * @param objId The ID of the object (or null)
     * @param status  the status (success/failed/aborted/etc.)
     */
    AuditEntry(SecurityUser user, String eventType, String description, String objType, String objName, String objId, String status) { 
        this(user, eventType, description, objType, objName, objId, status, null);
    }

    /**
     * Creates a new audit entry, specifying all parameters explicitly.
     * this will get IP address passed in. If the ip address is null, the user's
     * ip address will be obtained.
     * @param user  the user who created this entry
     * @param eventType  the type of the event
     * @param description  the description of the event
     * @param objType  the type of object (or null)
     * @param objName  the name of the object (or null)
     * @param objId The ID of the object (or null)
     * @param status  the status (success/failed/aborted/etc.)
     * @param ipAddress  the ip address of the user 
     */
    AuditEntry(SecurityUser user, String eventType, String description, String objType, String objName, String objId, String status,
            String ipAddress) {
        // The id comes from IDGenerator rather than the database, so the entry has its key before
        // it is saved.
        this.id = IDGenerator.createID();
        this.date = System.currentTimeMillis();
        this.deletable = true;
        this.ipAddress = ipAddress;

        // With a null user, userId and userName stay null and only the given IP address is kept.
        // An explicit IP address wins; the user's own address is used only when none was passed.
        if (user != null) {
            this.userId = user.getId();
            this.userName = user.getName();
            if (this.ipAddress == null) {
                this.ipAddress = user.getIpAddress();
            }
        }

        this.eventType = eventType;
        this.description = description;
        this.objType = objType;
        this.objName = objName;
        this.objId = objId;
        this.status = status;
        
        // StringUtils.join writes null fields as empty strings, so column positions stay fixed;
        // the date appears twice, as raw milliseconds and as Date.toString in the server's time
        // zone.
        if (auditLogger.isDebugEnabled()) {
            String logString = StringUtils.join(new String[]{this.userId, this.userName, this.eventType, 
                    this.description, this.objType, this.objName, this.objId, this.status, this.ipAddress, 
                    String.valueOf(this.date), new Date(this.date).toString()}, ",");
            auditLogger.debug(logString);    
        }
    }

    /**
     * Creates a new audit entry, specifying all parameters explicitly.
     * this will get IP address passed in. If the ip address is null, "N/A"
     * is stored instead.
     * @param userName  the name of the user who created this entry
     * @param eventType  the type of the event
     * @param description  the description of the event
     * @param objType  the type of object (or null)
     * @param objName  the name of the object (or null)
     * @param objId The ID of the object (or null)
     * @param status  the status (success/failed/aborted/etc.)
     * @param ipAddress  the ip address of the user 
     */
    AuditEntry(String userName, String eventType, String description, String objType, String objName, String objId, String status,
            String ipAddress) {
        // For when only a name is known: userId stays null, so the user relation never loads, and
        // a missing IP address is stored as "N/A" instead of null.
        this.id = IDGenerator.createID();
        this.date = System.currentTimeMillis();
        this.deletable = true;

        this.userName = userName;

        this.ipAddress = ipAddress;
        if (this.ipAddress == null) {
            this.ipAddress = "N/A";
        }

        this.eventType = eventType;
        this.description = description;
        this.objType = objType;
        this.objName = objName;
        this.objId = objId;
        this.status = status;

        if (auditLogger.isDebugEnabled()) {
            String logString = StringUtils.join(new String[]{this.userName, this.eventType, this.description, 
                    this.objType, this.objName, this.objId, this.status, ipAddress, String.valueOf(this.date), 
                    new Date(this.date).toString()}, ",");
            auditLogger.debug(logString);    
        }
    }

    /**
     * @return  the userId.
     */
    public String getUserId() {
        return this.userId;
    }

    /**
     * @return  the user name.
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * Depends on the eagerly fetched user relation, so it is null for entries not yet loaded from
     * the database and for entries without a user id.
     */
    public String getUserDisplayName() {
        if (user != null) {
            return user.getDisplayName();
        }
        else {
            return null;
        }
    }

    /**
     * @return  the type.
     */
    public String getEventType() {
        return this.eventType;
    }

    /**
     * @return  the description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * @return  the object type.
     */
    public String getObjectType() {
        return this.objType;
    }

    /**
     * @return  the object name.
     */
    public String getObjectName() {
        return this.objName;
    }


    /**
     * @return  the object ID.
     */
    public String getObjectId() {
        return this.objId;
    }

    /**
     * @return  the status.
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * @return  the date.
     */
    public Long getDate() {
        // Boxes the primitive field, so the result is never null.
        return this.date;
    }

    /**
     * @return  the ipAddress.
     */
    public String getIpAddress() {
        return this.ipAddress;
    }

    /**
     * @return  the deletable.
     */
    public boolean isDeletable() {
        // A null column value, which the Boolean field allows, counts as not deletable.
        return this.deletable != null && this.deletable;
    }

    /**
     * @param deletable  the deletable to set.
     */
    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    /**
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    @Override
    public UUID getId() {
        return this.id;
    }
}
