/*
 * Placeholder algorithm under prefix "never": encode always returns an empty string and validate
 * always returns false, so no plain text ever matches, and nothing is flagged for re-encoding.
 */
package com.torrotix.commons.util.crypto.algs.hash;

public class NeverHash extends AbstractHashAlgorithm {

    @Override
    public String getAlgPrefix() {
        return "never";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String encode(String value) {
        return "";
    }

    @Override
    public boolean validate(String plainText, String cipherText) {
        return false;
    }

    @Override
    public boolean shouldReencode(String cipherText) {
        return false;
    }

    @Override
    public String getKeyName(String encoded) {
        return null;
    }
}
