/*
 * Wraps a SHA256Hash as a parameter, parsing text with SHA256Hash.tryParse or taking a ready hash.
 */
package com.torrotix.ds.web.param.pubkeypins;

import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;
import com.torrotix.commons.webext.util.AbstractParam;

public class SHA256HashParam extends AbstractParam<SHA256Hash> {
    public SHA256HashParam(String hash) {
        super(hash);
    }

    public SHA256HashParam(SHA256Hash hash) {
        super(hash);
    }

    @Override
    protected SHA256Hash parse(String hash) throws Throwable {
        SHA256Hash sha256 = SHA256Hash.tryParse(hash);
        // tryParse signals bad input by returning null, so this turns that into an
        // IllegalArgumentException whose message carries the rejected text.
        if (sha256 == null) {
            throw new IllegalArgumentException("unparseable SHA-256 hash: " + hash);
        }
        return sha256;
    }
}
