/*
 * Holds and validates the settings of an SMTP server: host, port, default sender, optional
 * credentials and the TLS flag. The constructor parses host and sender as InternetAddress values
 * and throws NotificationException if either is malformed, then stores every value unchanged for
 * the getters and toString, which masks the password.
 */
package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailServer {

    private String host = null;
    /**
     * These initial values are always overwritten by the only constructor.
     */
    private int port = 25;
    private String sender = null;
    private String userName = null;
    private String password = null;
    private boolean useTls = false;

    /**
     * Constructor.
     * @param host the mail server host
     * @param port the mail server port
     * @param sender the default sender for the mail server
     * @param userName the plain text name of the user. May be null if authentication not needed.
     * @param password may be null if authentication not needed
     * @param useTls whether TLS is used
     * @throws NotificationException when host or sender address is malformed
     */
    public MailServer(String host, int port, String sender, String userName,
            String password, boolean useTls)
            throws NotificationException {
        /* Validation. */
        try {
            // Only parsed to check the string; the InternetAddress itself is discarded.
            new InternetAddress(host);
        }
        catch (AddressException e) {
            throw new NotificationException("Invalid host address", e);
        }

        try {
            new InternetAddress(sender);
        }
        catch (AddressException e) {
            throw new NotificationException("Invalid sender email address", e);
        }

        this.host = host;
        this.port = port;
        this.sender = sender;
        // The user name and password are stored as given, including null when no authentication is
        // used.
        this.userName = userName;
        this.password = password;
        this.useTls = useTls;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public String getSender() {
        return this.sender;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    public boolean isUseTls() {
        return this.useTls;
    }

    @Override
    public String toString() {
        String s = "MailServer [";
        s += " host: " + this.host;
        s += " port: " + String.valueOf(this.port);
        s += " sender: " + this.sender;
        s += " userName: " + this.userName;
        s += " password: " + (this.password == null ? "null" : "********");
        s += " use tls: " + String.valueOf(this.useTls);
        s += "]";

        return s;
    }
}
