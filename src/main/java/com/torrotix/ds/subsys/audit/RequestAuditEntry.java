/*
 * Hibernate entity for one logged request, stored in ds_request_audit_entry: its user, short and
 * full URL, method, duration and creation time. The public constructor assigns a new id and trims
 * both URLs to their column limits. After construction, fields are exposed only through getters.
 */
package com.torrotix.ds.subsys.audit;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "ds_request_audit_entry")
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class RequestAuditEntry extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 6155534141164385597L;

    /**
     * Stored as a character column through the uuid-char type.
     */
    @Column(name = "id")
    @Id
    @Type(type = "uuid-char")
    private UUID id;

    /**
     * The constructor stores whatever user it is given, including null.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    private SecurityUser user;

    @Column(name = "short_url")
    @NotNull
    @Length(max = 255)
    private String shortUrl;
    
    @Column(name = "full_url")
    @NotNull
    @Length(max = 4000)
    private String fullUrl;

    @Column(name = "duration")
    @NotNull
    private long duration;

    @Column(name = "method")
    @NotNull
    @Length(max = 10)
    private String method;

    @Column(name = "date_created")
    @NotNull
    private long date;

    /**
     * No-argument constructor that Hibernate uses to instantiate loaded rows.
     */
    protected RequestAuditEntry() {}

    /**
     * url and fullUrl must be non-null, since their length is read. The id is generated here, so
     * getId works before the entity is saved.
     */
    public RequestAuditEntry(SecurityUser user, String url, String fullUrl, long date, long duration, 
            String method) {
        id = IDGenerator.createID();
        this.date = date;
        this.user = user;
        // Truncation keeps the value within @Length(max = 255); a 300-character url keeps only its
        // first 255 characters.
        if (url.length() > 255) {
            url = url.substring(0, 255);
        }
        this.shortUrl = url;
        // Same rule for the 4000-character limit on full_url; method is stored as given, without
        // truncation.
        if (fullUrl.length() > 4000) {
            fullUrl = fullUrl.substring(0, 4000);
        }
        this.fullUrl = fullUrl;
        this.duration = duration;
        this.method = method;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public SecurityUser getUser() {
        return user;
    }
    
    public String getShortUrl() {
        return shortUrl;
    }
    
    public String getFullUrl() {
        return fullUrl;
    }
    
    public long getDuration() {
        return duration;
    }
    
    public String getMethod() {
        return method;
    }
    
    public long getDate() {
        return date;
    }
}
