package com.torrotix.commons.util.crypto;

public class CryptBinaryUtil {
    /**
     * Every call reads this volatile field, so a replacement assigned within the package applies
     * to all later calls, including those made through INSTANCE.
     */
    static volatile CryptBinaryUtilEngine engine = CryptBinaryUtilEngine.INSTANCE;
    public static final CryptBinaryUtil INSTANCE = new CryptBinaryUtil();

    /**
     * @param data the data to encrypt
     * @return data with an encrypted payload.
     */
    public byte[] encrypt(byte[] data) {
        return engine.encrypt(data);
    }

    /**
     * @param data the encrypted data
     * @return decrypted incoming data
     */
    public byte[] decrypt(byte[] data) {
        return engine.decrypt(data);
    }

    /**
     * @param data the data to check
     * @return true if the data is encrypted, false otherwise.
     */
    public boolean isEncrypted(byte[] data) {
        return engine.isEncrypted(data);
    }

    /**
     * Rotate the incoming input data to use the latest key alias and IV.
     * 
     * @param data the encrypted data to rotate
     * @return rotated data if needed, or the original data if not.
     */
    public byte[] rotate(byte[] data) {
        return engine.rotate(data);
    }
    
    /**
     * @param data the data to get key alias from
     * @return the key alias used to encrypt 'data'
     */
    public String getKeyAlias(byte[] data) {
        return engine.getKeyAlias(data);
    }

    
}
