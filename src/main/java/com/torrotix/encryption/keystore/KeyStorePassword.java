package com.torrotix.encryption.keystore;

/**
 * A class to handle the password to an on-disk keystore.  We wrap this in a class so we can enforce non-null at the
 * constructor level.
 */
public class KeyStorePassword {
    private final char[] password;

    public KeyStorePassword(char[] password) {
        // The array is held as given, without copying. get() returns this same array.
        this.password = password;
        this.password.getClass(); // null check
    }

    /**
     * Get the keystore password.
     *
     * @return the keystore password
     */
    public char[] get() {
        return password;
    }

    /**
     * Creates a String copy. Unlike the array, a String cannot be cleared afterwards.
     */
    public String getString() {
        return new String(get());
    }
}
