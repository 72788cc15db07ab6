/*
 * Webhook entity tied to one application and limited to a set of that application's environments,
 * which are stored in a join table of webhook and environment ids. ApplicationWebhookFactory joins
 * on this environment set to find the webhooks for an environment's events.
 */
package com.torrotix.ds.subsys.webhooks.domain;

import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Cache(usage = CacheConcurrencyStrategy.NONE)
@Entity
@Table(name = "ds_app_webhook")
public class ApplicationWebhook extends AbstractWebhook {

    private static final long serialVersionUID = 1L;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "application_id")
    private Application application;

    /**
     * Owning side of the many-to-many, so rows in ds_app_webhook_to_env are written from this set
     * when the entity is flushed.
     */
    @ManyToMany
    @JoinTable(
        name = "ds_app_webhook_to_env",
        joinColumns = @JoinColumn(name = "webhook_id"),
        inverseJoinColumns = @JoinColumn(name = "environment_id")
    )
    private Set<Environment> environments;

    /** Hibernate / JPA constructor. */
    protected ApplicationWebhook() {
    }


    /**
     * A null environment set becomes an empty, mutable HashSet. A given set is stored by
     * reference, so the caller's later changes to it show through.
     */
    public ApplicationWebhook(
            String url, WebhookTemplate webhookTemplate, Application application, Set<Environment> environments) {
        super(url, webhookTemplate);
        this.application = Objects.requireNonNull(application);
        if (environments == null) {
            environments = new HashSet<>();
        }
        this.environments = environments;
    }

    public Application getApplication() {
        return application;
    }

    public Set<Environment> getEnvironments() {
        return environments;
    }

    /**
     * Replaces the set reference. Unlike the constructor, this stores null as given.
     */
    public void setEnvironments(Set<Environment> environments) {
        this.environments = environments;
    }
}
