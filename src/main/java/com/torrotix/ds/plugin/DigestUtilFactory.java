/*
 * Implements DigestFactory by passing both digest requests straight to the static DigestUtil
 * helpers, so callers can be given a DigestFactory instead of calling DigestUtil directly.
 */
package com.torrotix.ds.plugin;

import com.torrotix.commons.fileutils.digest.DigestUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

public class DigestUtilFactory implements DigestFactory {

    @Override
    public String getHexDigest(File file, String digestAlgorithm) throws NoSuchAlgorithmException, IOException {
        return DigestUtil.getHexDigest(file, digestAlgorithm);
    }
    @Override
    public String getBase64Digest(InputStream inputStream, String digestAlgorithm)
            throws NoSuchAlgorithmException, IOException {
        return DigestUtil.getBase64Digest(inputStream, digestAlgorithm);
    }
}
