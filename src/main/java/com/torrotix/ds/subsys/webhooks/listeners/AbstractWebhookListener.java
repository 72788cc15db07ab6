/*
 * Base class for event listeners that turn a platform event into outgoing webhook messages. A
 * subclass implements handleEvent to choose the matching webhooks and build a context map, then
 * calls createWebhookMessages. That method resolves each webhook's template against the context
 * and hands the url, body and content type to the shared WebhookMessageFactory. The factory is set
 * once at construction: it comes from FactoryLookup unless one is injected.
 */
package com.torrotix.ds.subsys.webhooks.listeners;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.webhooks.domain.AbstractWebhook;
import com.torrotix.ds.subsys.webhooks.domain.TemplatedWebhookBody;
import com.torrotix.ds.subsys.webhooks.domain.WebhookMessageFactory;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public abstract class AbstractWebhookListener implements EventListener {
    private final static Logger log = Logger.getLogger(AbstractWebhookListener.class);

    /**
     * Receives every message this listener creates. It is assigned only in the constructor.
     */
    private WebhookMessageFactory webhookMessageFactory;

    public AbstractWebhookListener() {
        this(FactoryLookup.getWebhookMessageFactory());
    }

    public AbstractWebhookListener(WebhookMessageFactory webhookMessageFactory) {
        this.webhookMessageFactory = webhookMessageFactory;
        // The check runs after the assignment, but a null factory still makes construction fail.
        // Because of this, createWebhookMessages calls the factory without checking it.
        Objects.requireNonNull(webhookMessageFactory);
    }

    abstract public void handleEvent(Event event);
    abstract public String[] getEventTypes();
    abstract public Criteria[] getCriteria();

    /**
     * A null list or a null context means there is nothing to send, and the method returns
     * quietly. Each webhook is handled on its own. An IOException while resolving one body is
     * logged and the loop moves to the next webhook, so one bad template does not stop the rest.
     * Other exceptions are not caught here and go back to the caller.
     */
    public void createWebhookMessages(List<? extends AbstractWebhook> webhooks, Map<String, Object> context) {
        if (webhooks == null || context == null) {
            return;
        }
        for (AbstractWebhook webhook : webhooks) {
            try {
                String url = webhook.getUrl();
                TemplatedWebhookBody templatedBody = getTemplatedWebhookBody(webhook.getWebhookTemplate(), context);
                String body = templatedBody.getResolvedTemplateBody();
                String contentType = templatedBody.getContentType();

                // The guard skips formatting the message when debug logging is off.
                if (log.isDebugEnabled()) {
                    WebhookTemplate.EventType event = webhook.getWebhookTemplate().getType();
                    log.debug(String.format("Creating webhook for event: %s, and url: %s", event, url));
                }

                webhookMessageFactory.createMessage(url, body, contentType);
            } catch (IOException e) {
                log.error("Unable to resolve webhook body", e);
            }
        }
    }

    /**
     * Protected so that a subclass can replace how a templated body is built from a template and a
     * context.
     */
    protected TemplatedWebhookBody getTemplatedWebhookBody(WebhookTemplate webhookTemplate, Map<String, Object> context) throws IOException {
        return new TemplatedWebhookBody(webhookTemplate, context);
    }
}
