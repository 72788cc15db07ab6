package com.torrotix.winapi;

/**
 * A Windows account name split for LogonUser: "DOMAIN\\user" gives domain DOMAIN and user user;
 * any other form ("user", or the user principal name "user@domain") is passed as the user with no
 * domain.
 */
public final class WindowsUserName {

    private final String user;
    private final String domain;

    /**
     * @param name non-null account name.
     */
    public static WindowsUserName parse(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        int i = name.indexOf('\\');
        if (i >= 0) {
            String domain = name.substring(0, i);
            return new WindowsUserName(name.substring(i + 1), domain.isEmpty() ? null : domain);
        }
        return new WindowsUserName(name, null);
    }

    public WindowsUserName(String user, String domain) {
        if (user == null) {
            throw new NullPointerException("user");
        }
        this.user = user;
        this.domain = domain;
    }

    public String getUser() {
        return user;
    }

    /**
     * @return the domain, or null when none was given.
     */
    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return (domain == null) ? user : domain + "\\" + user;
    }
}
