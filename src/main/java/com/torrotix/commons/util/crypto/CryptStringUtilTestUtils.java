/*
 * Test helpers built around CryptStringUtil's shared default instance. They look up a value's key
 * alias, swap the default instance and return the old one, and build an instance whose default
 * encryption is an AES/CBC Crypt1Alg backed by CryptBinaryUtilTestUtils.AES_256_KEY_MAP.
 */
package com.torrotix.commons.util.crypto;

import com.torrotix.commons.util.crypto.algs.Crypt1Alg;
import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;

public class CryptStringUtilTestUtils {

    public static String getKeyAlias(final String encrypted) {
        // Makes a null argument throw NullPointerException before any lookup.
        encrypted.getClass();
        final String alias = CryptStringUtil.getDefaultInstance().getKeyName(encrypted);
        // getKeyName yields null for plain text, a {null} body or an unregistered prefix; all of
        // these are reported as not encrypted.
        if (alias == null) {
            throw new IllegalArgumentException("not encrypted: " + encrypted);
        }
        return alias;
    }

    /**
     * @param newInstance another instance, only for testing!
     * @return the previous instance
     */
    public static synchronized CryptStringUtil replaceDefaultInstance(CryptStringUtil newInstance) {
        // getDefaultInstance creates an instance when none is set, so the returned previous
        // instance is non-null.
        final CryptStringUtil oldInstance =
        CryptStringUtil.getDefaultInstance();
        CryptStringUtil.setDefaultInstance(newInstance);
        return oldInstance;
    }

    /**
     * @return non-null
     */
    public static CryptStringUtil createInitializedInstance() {
        CryptStringAlgorithm alg =
            new Crypt1Alg("CryptBinaryUtilTestUtils-AES-256-EBABC3E7-78D5-41B3-A199-B74EF7A38F51",
                "AES/CBC/PKCS5Padding",
                CryptBinaryUtilTestUtils.AES_256_KEY_MAP);

        final CryptStringUtil csu = new CryptStringUtil();
        csu.addCryptStringAlgorithm(alg);
        // Registering first lets decryption resolve this algorithm's prefix; setDefaultCryptAlg
        // rejects algorithms that cannot decode.
        csu.setDefaultCryptAlg(alg);

        return csu;
    }

    private CryptStringUtilTestUtils() {
        // not used
    }
}
