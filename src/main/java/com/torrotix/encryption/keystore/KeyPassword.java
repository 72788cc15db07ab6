package com.torrotix.encryption.keystore;

/**
 * A class to handle the password to a (secret) key.  We wrap this in a class so we can enforce non-null at the
 * constructor level.
 */
public class KeyPassword {
    private final char[] password;

    public KeyPassword(char[] password) {
        // The array is held as given, without copying. get() returns this same array.
        this.password = password;
        this.password.getClass(); // null check
    }

    /**
     * Get the key password.
     *
     * @return the key password
     */
    public char[] get() {
        return password;
    }
}
