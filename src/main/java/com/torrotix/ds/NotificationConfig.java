/*
 * Holds the process-wide notification setup: a template loader built from a directory and an
 * optional email service built from the system mail settings. A static instance is created when
 * the class loads. configure fills it once, loading the templates and, if asked, starting email.
 * Later calls change nothing until reset or setInstance puts a fresh object in place. Other code
 * reads the loader and the service through the getters, which return null before configuration.
 */
package com.torrotix.ds;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.EmailService;
import com.torrotix.air.notification.template.TemplateLoader;
import com.torrotix.ds.subsys.notification.UDeployEmailService;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.jdom2.JDOMException;

public class NotificationConfig  {
    private static NotificationConfig instance;
    public static NotificationConfig getInstance() {
        return instance;
    }
    public static void setInstance(NotificationConfig config) {
        instance = config;
    }
    static {
        try {
            instance = new NotificationConfig();
        } 
        catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private volatile boolean initialized = false;
    
    private volatile EmailService emailService;
    private volatile TemplateLoader templateLoader;
    
    private volatile String notificationTemplateDir;

    private NotificationConfig() {
        initialized = false;
    }
    
    /**
     * Only the first call on an instance takes effect, so a later call with a different directory
     * returns without reloading. The flag is set only after both steps succeed, so an exception
     * leaves it false and a later call tries again.
     */
    public synchronized NotificationConfig configure(String notificationTemplateDir, boolean startEmail) throws JDOMException, IOException, NotificationException {
        if (!initialized) {
            this.notificationTemplateDir = notificationTemplateDir;
            loadTemplates();
            if (startEmail) {
                initEmailService();
            }
            initialized = true;
        }
        return instance;
    }
    
    public void initEmailService() throws NotificationException {
        String mailSmtpHost = SystemConfiguration.getInstance().getDeployMailHost();
        int mailPort = SystemConfiguration.getInstance().getDeployMailPort();
        String mailSender = SystemConfiguration.getInstance().getDeployMailSender();
        String mailUserName = SystemConfiguration.getInstance().getDeployMailUsername();
        String mailPassword = SystemConfiguration.getInstance().getDecryptedDeployMailPassword();
        boolean mailSecure = SystemConfiguration.getInstance().getDeployMailSecure();
        int mailConnectionTimeout = SystemConfiguration.getInstance().getDeployMailConnectionTimeout();
        int mailReadTimeout = SystemConfiguration.getInstance().getDeployMailReadTimeout();
        int mailWriteTimeout = SystemConfiguration.getInstance().getDeployMailWriteTimeout();
        int mailMaxRecipients = SystemConfiguration.getInstance().getDeployMailMaxRecipients();

        // Cleared first, so a later call made after the host has been removed leaves no old
        // service behind. With a null or empty host, getEmailService returns null.
        emailService = null;
        if (!StringUtils.isEmpty(mailSmtpHost)) {
            emailService = new UDeployEmailService(mailSmtpHost, mailPort, mailSender, mailUserName, mailPassword, mailSecure, mailReadTimeout, mailConnectionTimeout, mailWriteTimeout, mailMaxRecipients);
        }
    }

    public EmailService getEmailService() {
        return emailService;
    }

    public TemplateLoader getTemplateLoader() {
        return templateLoader;
    }

    /**
     * Builds a new loader from the stored directory, so calling this after configure reloads the
     * templates. Before configure has run, the directory field is still null.
     */
    public synchronized void loadTemplates() throws JDOMException, IOException {
        templateLoader = new TemplateLoader(this.notificationTemplateDir);
    }
    
    /**
     * Drops the current instance together with its initialized flag and loaded services, so the
     * next configure call runs in full.
     */
    public static void reset() {
        try {
            instance = new NotificationConfig();
        } 
        catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
