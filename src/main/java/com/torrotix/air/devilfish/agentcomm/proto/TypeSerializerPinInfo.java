/*
 * Converts PinInfo messages to and from a flat JSON object of host, two fingerprints, subject,
 * issuer and a not-before and not-after pair. On the way out, the host becomes its encoded string
 * and each SHA256Hash becomes dense hex, and every value is validated before anything is written
 * to the root. On the way in, every key is read, the fingerprints must pass
 * SHA256Hash.isValidDenseHex, and the strings are converted back to HostName and SHA256Hash
 * objects.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PinInfo;
import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Type serializer for PinInfo instances.
 */
class TypeSerializerPinInfo extends TypeSerializerBaseJSONObjectSingleType {
    private static final String HOST = "host";
    private static final String PUBLIC_KEY_FINGERPRINT = "publicKeyFingerprint";
    private static final String CERTIFICATE_FINGERPRINT = "certificateFingerprint";
    private static final String SUBJECT = "subject";
    private static final String ISSUER = "issuer";
    private static final String NOT_BEFORE = "notBefore";
    private static final String NOT_AFTER = "notAfter";

    /**
     * Constructor.
     */
    TypeSerializerPinInfo() {
        super(PinInfo.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject serialize(
            Object object,
            Object root,
            SerializationContext context) throws JSONException {
        PinInfo msg = (PinInfo) object;

        // Host and both fingerprints are dereferenced directly, so a PinInfo with any of them null
        // fails here, before validation.
        String host = msg.getHost().toEncoded();
        String publicKeyFingerprint = msg.getPublicKeyFingerprint().toDenseHex();
        String certificateFingerprint = msg.getCertificateFingerprint().toDenseHex();
        String subject = msg.getSubject();
        String issuer = msg.getIssuer();
        long notBefore = msg.getNotBefore();
        long notAfter = msg.getNotAfter();

        // Validation runs on the converted strings, so checkSerializedString sees the encoded host
        // and the hex text.
        checkSerializedString("host", host);
        checkSerializedString("public key fingerprint", publicKeyFingerprint);
        checkSerializedString("certificate fingerprint", certificateFingerprint);
        checkSerializedString("subject", subject);
        checkSerializedString("issuer", issuer);
        // Both time values must be strictly positive: 1 passes, while 0 or any negative value
        // throws.
        if (notBefore <= 0) {
            throw new IllegalArgumentException("not-before must be positive");
        }
        if (notAfter <= 0) {
            throw new IllegalArgumentException("not-after must be positive");
        }

        // Nothing is written until every check has passed, so a failed call leaves the root
        // untouched.
        JSONObject o = (JSONObject) root;

        o.put(HOST, host);
        o.put(PUBLIC_KEY_FINGERPRINT, publicKeyFingerprint);
        o.put(CERTIFICATE_FINGERPRINT, certificateFingerprint);
        o.put(SUBJECT, subject);
        o.put(ISSUER, issuer);
        o.put(NOT_BEFORE, notBefore);
        o.put(NOT_AFTER, notAfter);

        return o;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PinInfo deserialize(
            Class<?> type,
            Object root,
            SerializationContext context) throws JSONException,
            MessageDeserializationException {
        JSONObject o = (JSONObject) root;

        // Every key is read with getString or getLong, with none read through optString, so no
        // field is treated as optional.
        String host = getString(o, HOST);
        String publicKeyFingerprint = getString(o, PUBLIC_KEY_FINGERPRINT);
        String certificateFingerprint = getString(o, CERTIFICATE_FINGERPRINT);
        String subject = getString(o, SUBJECT);
        String issuer = getString(o, ISSUER);
        long notBefore = getLong(o, NOT_BEFORE);
        long notAfter = getLong(o, NOT_AFTER);

        checkDeserializedString("host", host);
        checkDeserializedString("public key fingerprint", publicKeyFingerprint);
        checkDeserializedString("certificate fingerprint", certificateFingerprint);
        checkDeserializedString("subject", subject);
        checkDeserializedString("issuer", issuer);
        // Hex form is validated before SHA256Hash.ofDenseHex is called below, so parsing only sees
        // strings that passed isValidDenseHex, and a bad value is reported as a
        // MessageDeserializationException.
        if (!SHA256Hash.isValidDenseHex(publicKeyFingerprint)) {
            throw new MessageDeserializationException("public key fingerprint invalid");
        }
        if (!SHA256Hash.isValidDenseHex(certificateFingerprint)) {
            throw new MessageDeserializationException("certificate fingerprint invalid");
        }
        // Same positivity rule as serialize, so a value that could not be sent is also refused on
        // receipt.
        if (notBefore <= 0) {
            throw new MessageDeserializationException("not-before must be positive");
        }
        if (notAfter <= 0) {
            throw new MessageDeserializationException("not-after must be positive");
        }

        PinInfo info = new PinInfo();
        info.setHost(HostName.ofEncoded(host));
        info.setPublicKeyFingerprint(SHA256Hash.ofDenseHex(publicKeyFingerprint));
        info.setCertificateFingerprint(SHA256Hash.ofDenseHex(certificateFingerprint));
        info.setSubject(subject);
        info.setIssuer(issuer);
        info.setNotBefore(notBefore);
        info.setNotAfter(notAfter);

        return info;
    }
}
