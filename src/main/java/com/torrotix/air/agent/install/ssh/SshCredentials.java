package com.torrotix.air.agent.install.ssh;

/**
 * The user to log in to a host as, with a password or with the server's public key.
 */
public class SshCredentials {

    public enum AuthenticationType {
        PASSWORD,
        PUBLICKEY
    }

    private final String username;
    private final String password;
    private final AuthenticationType authType;

    /**
     * Public key authentication.
     */
    public SshCredentials(String username) {
        this.username = requireUsername(username);
        this.password = null;
        this.authType = AuthenticationType.PUBLICKEY;
    }

    /**
     * Password authentication.
     */
    public SshCredentials(String username, String password) {
        this.username = requireUsername(username);
        if (password == null) {
            throw new IllegalArgumentException("password must not be null");
        }
        this.password = password;
        this.authType = AuthenticationType.PASSWORD;
    }

    private static String requireUsername(String username) {
        if (username == null || username.isEmpty()) {
            throw new IllegalArgumentException("username must not be empty");
        }
        return username;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Null for public key authentication.
     */
    public String getPassword() {
        return password;
    }

    public AuthenticationType getAuthType() {
        return authType;
    }

    /**
     * The password is never shown.
     */
    @Override
    public String toString() {
        return "SshCredentials[user=" + username + ", auth=" + authType + "]";
    }
}
