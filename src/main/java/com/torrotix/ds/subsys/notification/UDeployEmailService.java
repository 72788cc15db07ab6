/*
 * Keeps an email service whose settings are always read from the system configuration rather than
 * from the values given to its constructor. Every getter overrides the parent's and fetches the
 * current deploy-mail setting from `SystemConfiguration.getInstance()` on each call, so changes to
 * that configuration take effect on the next send without building a new service. The constructor
 * arguments only satisfy the parent constructor; whenever the parent reads its settings through
 * these getters, the configured values win.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.EmailService;
import com.torrotix.ds.subsys.system.SystemConfiguration;

public class UDeployEmailService extends EmailService {

    public UDeployEmailService(String host, int port, String sender, String userName,
            String password, boolean useTls, int readTimeout, int connectionTimeout, int writeTimeout,
            int maxRecipientsPerMessage) throws NotificationException {
        // The constructor values are handed to the parent unchanged, with null in the slot after
        // `useTls`. The overridden getters below ignore these stored values.
        super(host, port, sender, userName, password, useTls, null, readTimeout, connectionTimeout, writeTimeout,
                maxRecipientsPerMessage);
    }

    @Override
    public String getHost() {
        return SystemConfiguration.getInstance().getDeployMailHost();
    }

    @Override
    public int getPort() {
        return SystemConfiguration.getInstance().getDeployMailPort();
    }

    @Override
    public String getSender() {
        return SystemConfiguration.getInstance().getDeployMailSender();
    }

    @Override
    public String getUserName() {
        return SystemConfiguration.getInstance().getDeployMailUsername();
    }

    @Override
    public String getPassword() {
        // Returns the decrypted password so the mail connection gets usable credentials; the
        // configuration is asked for it again on every call.
        return SystemConfiguration.getInstance().getDecryptedDeployMailPassword();
    }

    @Override
    public boolean isUseTls() {
        return SystemConfiguration.getInstance().getDeployMailSecure();
    }

    @Override
    public int getConnectionTimeout() {
        return SystemConfiguration.getInstance().getDeployMailConnectionTimeout();
    }

    @Override
    public int getReadTimeout() {
        return SystemConfiguration.getInstance().getDeployMailReadTimeout();
    }

    @Override
    public int getWriteTimeout() {
        return SystemConfiguration.getInstance().getDeployMailWriteTimeout();
    }

    @Override
    public int getMaxRecipientsPerMessage() {
        return SystemConfiguration.getInstance().getDeployMailMaxRecipients();
    }
}
