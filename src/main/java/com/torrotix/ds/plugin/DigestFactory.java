/*
 * Digest helpers the plugin loader uses to fingerprint plugin files. Kept as an interface behind
 * FactoryLookup so the implementation can be swapped.
 */
package com.torrotix.ds.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

public interface DigestFactory {

    /**
     * The digest of the file's content with the named algorithm (for example SHA-256), as lower
     * case hex.
     */
    String getHexDigest(File file, String digestAlgorithm) throws NoSuchAlgorithmException, IOException;

    /**
     * The digest of the stream's remaining content with the named algorithm, Base64 encoded.
     */
    String getBase64Digest(InputStream inputStream, String digestAlgorithm)
            throws NoSuchAlgorithmException, IOException;
}
