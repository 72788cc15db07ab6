/*
 * Hashes passwords with PBKDF2 and stores salt, round count and derived key as
 * "salt64|rounds|hash64". encode draws a fresh salt and uses the subclass's rounds and bit length.
 * validate reads salt, rounds and length back from the stored string and re-derives with them, so
 * values made with older settings still validate. shouldReencode flags values below the current
 * default rounds.
 */
package com.torrotix.commons.util.crypto.algs.hash;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public abstract class AbstractPBKDF2Alg extends AbstractHashAlgorithm {

    private static final int NUM_PARTS = 3;

    private static final String SEPARATOR = "|";

    /**
     * Supplies the SecretKeyFactory for getKeyAlg(); the subclasses pass
     * SecretKeyFactory::getInstance.
     */
    private final SecretKeyFactoryLookup factoryLookup;
    private final int defaultRounds;

    protected AbstractPBKDF2Alg(int defaultRounds, SecretKeyFactoryLookup factoryLookup) {
        this.defaultRounds = defaultRounds;
        this.factoryLookup = Objects.requireNonNull(factoryLookup);
    }

    @Override
    public boolean isSupported() {
        // Returns false when the lookup throws, e.g. NoSuchAlgorithmException for a name no
        // installed provider offers.
        try {
            SecretKeyFactory f = getKeyFactory();
            return (f != null);
        }
        catch (GeneralSecurityException e) {
            return false;
        }
    }

    @Override
    public String encode(String value) throws GeneralSecurityException {
        return encode0(value);
    }

    @Override
    public boolean validate(String plainText, String cipherText) throws GeneralSecurityException {
        if (plainText != null && cipherText != null) {
            // The limit of 3 keeps any further '|' inside the last field; standard Base64 has no
            // '|', so values written by encode split cleanly.
            String[] parts = cipherText.split(Pattern.quote(SEPARATOR), NUM_PARTS);
            if (parts.length != NUM_PARTS) {
                return false;
            }
            else {
                byte[] salt = decodeBase64(parts[0]);
                int rounds = Integer.parseInt(parts[1]);
                byte[] hash = decodeBase64(parts[2]);
                // Output length comes from the stored hash: a 32-byte hash gives 256 bits, so a
                // value keeps validating after getBitLen changes.
                int bitLen = hash.length * 8;
    
                //We now use the same parameters to generate the new hash.
                String encoded = encode0(salt, rounds, bitLen, plainText);
                // The whole re-encoded string must match, so salt text, round count and hash all
                // count; a non-numeric round field has already thrown NumberFormatException at
                // parseInt.
                return secureEquals(encoded, cipherText);
            }
        }
        else {
            return false;
        }
    }


    @Override
    public boolean shouldReencode(String cipherText) {
        String[] parts = cipherText.split(Pattern.quote(SEPARATOR), NUM_PARTS);
        // Example: a stored round field of 100000 against a default of 600000 gives true.
        int rounds = Integer.parseInt(parts[1]);

        //This algorithm should be re-encoded if fewer rounds than the default were used
        return rounds < getDefaultRounds();
    }

    public int getDefaultRounds() {
        return defaultRounds;
    }

    public abstract int getBitLen();

    public abstract int getSaltLen();

    public abstract String getKeyAlg();

    protected String encode0(String value) throws GeneralSecurityException {
        if (value == null) {
            return null;
        }
        byte[] salt = randomSalt(getSaltLen());
        return encode0(salt, getDefaultRounds(), getBitLen(), value);
    }

    protected String encode0(byte[] salt, int rounds, int bitLen, String input)
            throws GeneralSecurityException
    {
        char[] data = input.toCharArray();
        // Because of this substitution, "" and "\0" produce the same hash.
        if (data.length == 0) {
            // An empty input is hashed as a single NUL character.
            data = new char[] { '\0' };
        }
        KeySpec ks = new PBEKeySpec(data, salt, rounds, bitLen);
        SecretKeyFactory f = getKeyFactory();
        SecretKey s = f.generateSecret(ks);
        byte[] hash = s.getEncoded();

        return String.join(SEPARATOR, encodeBase64String(salt), String.valueOf(rounds), encodeBase64String(hash));
    }

    protected SecretKeyFactory getKeyFactory() throws NoSuchAlgorithmException {
        return factoryLookup.createSecretKeyFactory(getKeyAlg());
    }

    @Override
    public final String getKeyName(String encoded) {
        return null;
    }

    @FunctionalInterface
    protected static interface SecretKeyFactoryLookup {
        SecretKeyFactory createSecretKeyFactory(String algorithm) throws NoSuchAlgorithmException;
    }
}
