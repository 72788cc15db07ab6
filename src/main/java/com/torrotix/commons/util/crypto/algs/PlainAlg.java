package com.torrotix.commons.util.crypto.algs;

import java.security.GeneralSecurityException;

/**
 * The identity "cipher": values marked "plain{...}" hold their plain text. Lets configuration name a
 * value explicitly as unencrypted.
 */
public class PlainAlg extends AbstractCryptAlgorithm {

    @Override
    public String getAlgPrefix() {
        return "plain";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String encode(String value) throws GeneralSecurityException {
        return value;
    }

    @Override
    public String decode(String encoded) throws GeneralSecurityException {
        return encoded;
    }
}
