/*
 * Base of the listeners that turn events into notifications (mostly spooled email). They are
 * registered through NotificationService, which runs them on its event service, and reach the
 * email spool through getSpoolManager.
 */
package com.torrotix.air.notification.event;

import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.services.event.EventListener;

public abstract class NotificationEventListener implements EventListener {

    /**
     * @return the spool of the current notification service, null when email is disabled
     */
    protected EmailSpoolManager getSpoolManager() {
        return NotificationService.getInstance().getSpoolManager();
    }
}
