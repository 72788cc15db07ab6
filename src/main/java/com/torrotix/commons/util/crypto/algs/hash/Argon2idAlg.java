/*
 * Hashes passwords with Argon2id through Bouncy Castle, storing cost parameters with the result as
 * "memKB|iterations|lanes|salt64|hash64". encode uses fixed defaults and a fresh 16-byte salt.
 * validate rebuilds the parameters from the first four stored fields, re-hashes the plain text and
 * compares the whole string, so values made with other costs still validate. shouldReencode flags
 * memory or iterations below the defaults.
 */
package com.torrotix.commons.util.crypto.algs.hash;

import java.util.regex.Pattern;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

public class Argon2idAlg extends AbstractHashAlgorithm {

    private static final int NUM_PARTS = 5;

    private static final String SEPARATOR = "|";
    private static final String PREFIX = "argon2id";

    /**
     * 64-byte output; validate always produces this length, so a stored hash of any other length
     * never matches.
     */
    private static final int HASH_BYTE_LEN = 512 / 8;
    private static final int ITERATIONS = 2;
    private static final int PARALLEL = 1;
    private static final int SALT_LEN = 128 / 8;
    /**
     * 19 * 1024 = 19456 KiB of memory per hash.
     */
    private static final int MEM_KB = 19 * 1024;


    @Override
    public String getAlgPrefix() {
        return PREFIX;
    }

    @Override
    public boolean isSupported() {
        return SupportChecker.IS_SUPPORTED;
    }

    @Override
    public String encode(String value) {
        if (value == null) {
            return null;
        }
        byte[] salt = randomSalt(SALT_LEN);
        Argon2Parameters params = buildArgon2Params(MEM_KB, ITERATIONS, PARALLEL, salt);
        return encode0(params, value);
    }

    @Override
    public boolean validate(String plainText, String cipherText) {
        if (plainText != null && cipherText != null) {
            String[] parts = cipherText.split(Pattern.quote(SEPARATOR), NUM_PARTS);
            if (parts.length != NUM_PARTS) {
                return false;
            }
            // A non-numeric cost field throws NumberFormatException rather than returning false.
            int mem = Integer.parseInt(parts[0]);
            int itr = Integer.parseInt(parts[1]);
            int lanes = Integer.parseInt(parts[2]);
            // parse salt
            byte[] salt = decodeBase64(parts[3]);

            Argon2Parameters params = buildArgon2Params(mem, itr, lanes, salt);

            String newHashStr = encode0(params, plainText);

            return secureEquals(cipherText, newHashStr);
        }
        else {
            return false;
        }
    }

    protected String encode0(Argon2Parameters params, String value) {
        Argon2BytesGenerator gen = new Argon2BytesGenerator();

        gen.init(params);
        byte[] hash = new byte[HASH_BYTE_LEN];
        // Unlike the PBKDF2 classes, an empty value is hashed as it is, with no substitute
        // character.
        gen.generateBytes(value.toCharArray(), hash);


        String salt = encodeBase64String(params.getSalt());
        String hashStr = encodeBase64String(hash);


        return String.join(SEPARATOR,
                String.valueOf(params.getMemory()),
                String.valueOf(params.getIterations()),
                String.valueOf(params.getLanes()),
                salt,
                hashStr);
    }

    @Override
    public boolean shouldReencode(String cipherText) {
        // Example: "4096|3|1|..." has 4096 < 19456, so it is flagged; the lane count is not
        // compared.
        String[] parts = cipherText.split(Pattern.quote(SEPARATOR), NUM_PARTS);
        int mem = Integer.parseInt(parts[0]);
        int itr = Integer.parseInt(parts[1]);

        //This algorithm should be re-encoded if memory or iterations are below the current defaults
        return mem < MEM_KB || itr < ITERATIONS;
    }

    @Override
    public String getKeyName(String encoded) {
        return null;
    }


    /**
     * The Argon2 version is fixed at 1.3 here and not stored, so every value is hashed and checked
     * with that version.
     */
    protected Argon2Parameters buildArgon2Params(int mem, int itr, int lanes, byte[] salt)
    {
        Argon2Parameters.Builder builder = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id);
        builder.withVersion(Argon2Parameters.ARGON2_VERSION_13);
        builder.withMemoryAsKB(mem);
        builder.withIterations(itr);
        builder.withParallelism(lanes);
        builder.withSalt(salt);
        return builder.build();
    }

    /**
     * Holder class whose static block runs on the first read of IS_SUPPORTED, checking once
     * whether the Bouncy Castle Argon2 parameter class loads and keeping that answer.
     */
    private static class SupportChecker {

        private static final boolean IS_SUPPORTED;

        static {
            boolean supported = false;
            try {
                Class.forName("org.bouncycastle.crypto.params.Argon2Parameters");
                supported = true;
            }
            catch (ClassNotFoundException e) {
                //NOT SUPPORTED
            }
            IS_SUPPORTED = supported;
        }
    }

}
