/*
 * Holds the shared persistent state of a webhook: a generated UUID id, a destination URL, the
 * template that shapes the request, and a SHA-256 hex digest of the URL. Every constructor and
 * every setUrl call recomputes urlHash, so the stored hash always follows the stored url, and
 * lookups can query the fixed-length hash column instead of the long URL. The static helpers match
 * webhooks by URL plus template name, to sync a list against imported or requested webhooks. The
 * hasher is transient and is recreated lazily after Hibernate builds an entity through the
 * no-argument constructor.
 */
package com.torrotix.ds.subsys.webhooks.domain;

import com.torrotix.commons.util.IO;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.codec.binary.Hex;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@MappedSuperclass
public abstract class AbstractWebhook extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @Column(name = "url")
    @Length(max = 4000)
    private String url;

    @ManyToOne
    @JoinColumn(name = "webhook_template_id")
    private WebhookTemplate webhookTemplate;

    @NotNull
    @Column(name = "url_hash")
    @Length(max = 64)
    String urlHash;

    /**
     * Not persisted, so it is null after Hibernate loads the entity; reads must go through
     * getHasher.
     */
    @Transient
    private transient Hasher hasher;

    /**
     * Utility function to remove all elements in the list that match elements in the given list.
     * @param removeFrom the list of webhooks to remove from
     * @param toBeRemoved the list of webhooks to remove
     */
    public static <W extends AbstractWebhook> List<W> removeMatching(List<W> removeFrom, List<W> toBeRemoved) {
        // Keeps each webhook in removeFrom for which no webhook in toBeRemoved has the same URL
        // and template name. It returns a new list and changes neither input. The cost is the
        // product of the two list sizes, and every element of toBeRemoved must have a template.
        return removeFrom.stream()
                .filter(existingWebhook ->
                        toBeRemoved.stream()
                                .noneMatch(importedWebhook ->
                                        existingWebhook.matches(importedWebhook.getUrl(), importedWebhook.getWebhookTemplate().getName())
                                )
                )
                .collect(Collectors.toList());
    }

    /**
     * Returns the first existing webhook that matches url and the template's name. Otherwise it
     * calls the supplier once, appends the result to existingWebhooks and returns it, so the list
     * must be mutable. A later call with the same values finds that entry, provided the supplied
     * webhook carries that url and template.
     */
    public static <W extends AbstractWebhook> W getOrCreateMatchingWebhook(List<W> existingWebhooks, String url, WebhookTemplate template, Supplier<W> createWebhook) {
        return existingWebhooks.stream()
                .filter(w -> w.matches(url, template.getName()))
                .findFirst()
                .orElseGet(() -> {
                    W newWebhook = createWebhook.get();
                    existingWebhooks.add(newWebhook);
                    return newWebhook;
                });
    }

    /** Hibernate / JPA default constructor. */
    protected AbstractWebhook() {
    }

    /**
     * Shared by both non-JPA constructors: it assigns a fresh id and rejects a null hasher before
     * setUrl needs one.
     */
    private AbstractWebhook(Hasher hasher) {
        this.id = IDGenerator.createID();
        this.hasher = Objects.requireNonNull(hasher);
    }

    public AbstractWebhook(String url, WebhookTemplate webhookTemplate) {
        this(new Hasher());
        this.webhookTemplate = Objects.requireNonNull(webhookTemplate);
        setUrl(url);
    }

    /**
     * Package-private variant that accepts a Hasher, so code in this package can substitute the
     * hashing.
     */
    AbstractWebhook(String url, WebhookTemplate wt, Hasher hasher) {
        this(hasher);
        this.webhookTemplate = Objects.requireNonNull(wt);
        setUrl(url);
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The URL is hashed as UTF-8 bytes, and a null url throws NullPointerException in the hash
     * step.
     */
    public void setUrl(String url) {
        this.url = url;
        this.urlHash = getHasher().hash(url);
    }

    public WebhookTemplate getWebhookTemplate() {
        return webhookTemplate;
    }

    public void setWebhookTemplate(WebhookTemplate webhookTemplate) {
        this.webhookTemplate = webhookTemplate;
    }

    /**
     * Compares the template by name, not identity, so two templates that share a name count as the
     * same here. The webhook must have a template.
     */
    public boolean matches(String url, String templateName) {
        return Objects.equals(this.getUrl(), url) && Objects.equals(this.getWebhookTemplate().getName(), templateName);
    }

    /**
     * Creates a Hasher only when the field is null, as after a database load. The unsynchronized
     * check can build more than one, which is harmless because Hasher holds no state.
     */
    protected Hasher getHasher() {
        Hasher h = hasher;
        if (h == null) {
            hasher = h = new Hasher();
        }
        return h;
    }

    /**
     * Stateless. A SHA-256 digest is 32 bytes, so the hex string is always 64 lowercase
     * characters, which fits the url_hash length limit.
     */
    static class Hasher {
        public String hash(String url) {
            return Hex.encodeHexString(IO.sha256Digester().digest(url.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
