/*
 * JAX-RS parameter naming a message digest algorithm (header X-Codestation-Digest-Algorithm).
 * getDigest gives a new digester each time, or null when the algorithm is not one codestation
 * accepts.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.client.CodestationDigesters;

import java.security.MessageDigest;

public class DigestParam {
    private final String algorithm;

    public DigestParam(String value) {
        this.algorithm = (value == null) ? null : value.trim();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public MessageDigest getDigest() {
        return CodestationDigesters.forName(algorithm);
    }

    @Override
    public String toString() {
        return algorithm;
    }
}
