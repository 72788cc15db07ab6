package com.torrotix.shell.impersonation;

import java.io.Serializable;

/**
 * The {@link ImpersonationToken} class represents information required to
 * impersonate a user on supported platforms.
 */
public class ImpersonationToken implements Serializable {

    /**
     * The serialized form includes every field below, the password among them, since none is
     * transient.
     */
    private static final long serialVersionUID = 1L;

    private final String user;

    private final String group;

    private final String password;

    /**
     * Never null: the four-argument constructor stores only TRUE or FALSE, so isUseSudo unboxes
     * without a NullPointerException.
     */
    private final Boolean useSudo;

    /**
     * Constructs an instance of this class with the argument {@code user}
     * ({@code null} {@code password} and {@code useSudo} {@code false}).
     * @param user the user
     * @throws NullPointerException if {@code user} is {@code null}
     * @throws IllegalArgumentException if {@code user} is empty
     */
    public ImpersonationToken(String user) {
        this(user, null);
    }

    /**
     * Constructs an instance of this class with the argument {@code user} and
     * {@code password}.
     * @param user the user
     * @param password the password
     * @throws NullPointerException if {@code user} is {@code null}
     * @throws IllegalArgumentException if {@code user} is empty
     */
    public ImpersonationToken(String user, String password) {
        this(user, password, false);

    }

    /**
     * Constructs an instance of this class with the argument {@code user},
     * {@code password} and  {@code useSudo}.
     * @param user the user
     * @param password the password
     * @param useSudo whether to use sudo
     * @throws NullPointerException if {@code user} is {@code null}
     * @throws IllegalArgumentException if {@code user} is empty
     */
    public ImpersonationToken(String user, String password, Boolean useSudo) {
        // The group is always null on this path.
        this(user, null, password, useSudo);
    }

    /**
     * Constructs an instance of this class with the argument
     * {@code user}, {@code group}, {@code password} and {@code useSudo}.
     * @param user the user
     * @param group the group
     * @param password the password
     * @param useSudo whether to use sudo
     * @throws NullPointerException if {@code user} is {@code null}
     * @throws IllegalArgumentException if {@code user} is empty
     */
    public ImpersonationToken(String user, String group, String password,
            Boolean useSudo) {
        super();

        // Null is rejected before the emptiness test, so user.length() below never sees null.
        if (user == null) {
            throw new NullPointerException("user");
        }

        if (user.length() == 0) {
            throw new IllegalArgumentException("user cannot be empty");
        }

        this.user = user;
        // Group and password are stored unchecked; either may be null or empty.
        this.group = group;
        this.password = password;
        // A null useSudo becomes false, the same as an explicit false.
        this.useSudo = Boolean.TRUE.equals(useSudo);
    }

    /**
     * Returns the user.
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * Returns the group.
     * @return the group
     */
    public String getGroup() {
        return group;
    }

    /**
     * Returns the password.
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Whether to use sudo or not.
     * @return {@code true} if we should use it, {@code false} otherwise.
     */
    public boolean isUseSudo() {
        return useSudo;
    }
}
