/*
 * Persistent outgoing webhook delivery: the destination URL, the rendered body, an optional
 * content type, and retry bookkeeping as an attempt count and a next attempt time in epoch
 * milliseconds. WebhookMessageFactory selects messages whose nextAttempt has passed, earliest
 * first. A new message starts with zero attempts and nextAttempt 0, so the first poll after it is
 * saved finds it due. Identity is the generated UUID alone.
 */
package com.torrotix.ds.subsys.webhooks.domain;

import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "ds_webhook_message")
public class WebhookMessage implements Serializable {

    private static final long serialVersionUID = -5476302414508685312L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @Column(name = "url")
    @Length(min = 1, max = 4000)
    private String url;

    @NotNull
    @Lob
    @Length(min = 1, max = 64000)
    @Column(name = "message_body")
    private String messageBody;

    @NotNull
    @Column(name = "attempt_number")
    private int attempts;

    /**
     * Epoch milliseconds, which the factory compares against Date.getTime().
     */
    @NotNull
    @Column(name = "next_attempt_time")
    private long nextAttempt;

    @Column(name = "content_type")
    @Length(max = 255)
    private String contentType;

    /**
     * Default constructor for hibernate.
     */
    protected WebhookMessage() {
    }

    public WebhookMessage(String url, String messageBody, String contentType) {
        id = IDGenerator.createID();
        this.url = Objects.requireNonNull(url);
        this.messageBody = Objects.requireNonNull(messageBody);
        this.contentType = contentType;
    }

    public UUID getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public long getNextAttempt() {
        return nextAttempt;
    }

    public void setNextAttempt(long nextAttempt) {
        this.nextAttempt = nextAttempt;
    }

    /**
     * Built from the class and the id only, to stay consistent with equals; getId must not be
     * null.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();

        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        // Uses instanceof, so any object of a subclass with the same id also counts as equal.
        if (obj instanceof WebhookMessage) {
            WebhookMessage other = (WebhookMessage) obj;
            result = other.getId().equals(this.getId());
        }

        return result;
    }

}
