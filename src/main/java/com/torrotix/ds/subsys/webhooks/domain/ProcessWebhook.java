/*
 * Webhook entity bound to one process only through that process's UUID, with no association
 * mapping, so loading a webhook never loads the process. ProcessWebhookFactory finds these rows by
 * comparing processId.
 */
package com.torrotix.ds.subsys.webhooks.domain;

import com.torrotix.ds.subsys.process.SecuredPersistentProcess;

import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Cache(usage = CacheConcurrencyStrategy.NONE)
@Entity
@Table(name="ds_process_webhook")
public class ProcessWebhook extends AbstractWebhook {

    private static final long serialVersionUID = 1L;

    @NotNull
    @Column(name="process_id")
    @Type(type = "uuid-char")
    private UUID processId;

    /** Hibernate/JPA default constructor */
    protected ProcessWebhook() {
    }

    /**
     * Keeps only the process id; a process whose id is null is rejected with NullPointerException.
     */
    public ProcessWebhook(String url, WebhookTemplate webhookTemplate, SecuredPersistentProcess process) {
        super(url, webhookTemplate);
        this.processId = Objects.requireNonNull(process.getId());
    }

    public UUID getProcessId() {
        return processId;
    }
}
