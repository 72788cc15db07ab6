/*
 * Hibernate-backed store for queued WebhookMessage rows: it creates messages, fetches a batch of
 * due ones, looks one up by id and deletes one. A message stays in the table until deleteMessage
 * is called, so later polls keep returning it while its nextAttempt is earlier than the poll time.
 * Every operation uses the current DatabaseFactory session.
 */
package com.torrotix.ds.subsys.webhooks.domain;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class WebhookMessageFactory extends DatabaseFactory {

    public WebhookMessageFactory(
            SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Gets the next messages to try to deliver.
     *
     * @param maxMessages the maximum number of pending messages to return
     *                    to avoid negative performance overhead
     * @return the list of matching messages or an empty list if no messages
     * are pending
     */
    public List<WebhookMessage> getNextMessages(int maxMessages) {
        // Uses the current time, so a message is due when its nextAttempt is earlier than now.
        return getNextMessages(maxMessages, new Date());
    }

    /**
     * Gets the next messages to try to deliver.
     *
     * @param maxMessages the maximum number of pending messages to return
     *                    to avoid negative performance overhead
     * @param since      the date to get messages before
     * @return the list of matching messages or an empty list if no messages
     * are pending
     */
    public List<WebhookMessage> getNextMessages(int maxMessages, Date since) {
        // The comparison is strictly less-than: with since at 1000 ms, a message at nextAttempt
        // 999 is returned and one at 1000 is not. Results are ordered earliest due first and
        // capped at maxMessages.
        long timeSince = since.getTime();
        return getSession().createQuery("from WebhookMessage where " +
                "nextAttempt < :currentTime order by nextAttempt asc", WebhookMessage.class)
                .setParameter("currentTime", timeSince)
                .setMaxResults(maxMessages)
                .getResultList();
    }

    /**
     * Creates a new webhook message.
     *
     * @param url          the destination url
     * @param messageBody  the body of the message to deliver
     * @return the new webhook message
     */
    public WebhookMessage createMessage(String url, String messageBody, String contentType) {
        WebhookMessage message = new WebhookMessage(url, messageBody, contentType);
        this.getSession().save(message);
        return message;
    }

    /**
     * Gets the webhook message for the given id.
     *
     * @param id the message id
     * @return the message or <code>null</code> if messageId does
     * not exist
     */
    public WebhookMessage getMessage(UUID id) {
        // Session.get returns null for an unknown id instead of throwing.
        return this.getSession().get(WebhookMessage.class, id);
    }

    public void deleteMessage(WebhookMessage message) {
        this.getSession().delete(message);
    }
}
