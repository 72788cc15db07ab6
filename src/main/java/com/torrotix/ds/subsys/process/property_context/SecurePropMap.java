/*
 * Stores string properties in which some keys are marked secure and their values kept encrypted
 * with CryptStringUtil, while the other keys stay plain. innerMap holds the stored values and
 * secureKeys names the encrypted ones. An optional decryptingView, built lazily by
 * getDecryptingView, mirrors them with secure values decrypted, and every write updates it once it
 * exists. setUnmodifiable freezes the map so that writers throw UnsupportedOperationException; the
 * flag and the views are transient, and readObject makes the map modifiable again.
 */
package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SecurePropMap implements Serializable {

    private static final long serialVersionUID = -7994682924853086113L;
    private Map<String, String> innerMap;
    private Set<String> secureKeys;
    private transient boolean modifiable;
    /**
     * Both views are transient, so after deserialization they are null until getDecryptingView
     * builds them again.
     */
    private transient DecryptingMap decryptingView;
    private transient Map<String, String> unmodifiableDecryptingView;

    public SecurePropMap() {
        this.innerMap = new HashMap<>();
        this.secureKeys = new HashSet<>();
        this.modifiable = true;
    }

    /**
     * Takes copies of the original's inner map and secure key set through their getters, so later
     * writes to either object do not affect the other. The views are not copied and are rebuilt on
     * demand, and the copy is modifiable even if the original was frozen.
     */
    public SecurePropMap(SecurePropMap original) {
        this.innerMap = original.getInnerMap();
        this.secureKeys = original.getSecureKeys();
        this.modifiable = true;
    }

    /**
     * See {@link Map#clear()}
     */
    public void clear() throws UnsupportedOperationException {
        checkIfModifiable();
        this.innerMap.clear();
        this.secureKeys.clear();
        // Clears an existing view as well, so it stops returning the removed entries.
        if (this.decryptingView != null) {
            this.decryptingView.clear();
        }
    }

    /**
     * See {@link Map#containsKey(Object)}
     */
    public boolean containsKey(String key) {
        return this.innerMap.containsKey(key);
    }

    /**
     * See {@link Map#isEmpty()}
     */
    public boolean isEmpty() {
        return this.innerMap.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SecurePropMap)) {
            return false;
        }
        SecurePropMap map = (SecurePropMap)obj;

        // Compares the secure key sets and then the decrypted views, so the same plaintext stored
        // as different ciphertexts still counts as equal. Calling getDecryptingView builds the
        // views of both maps as a side effect.
        if (!this.getSecureKeys().equals(map.getSecureKeys())) {
            return false;
        }

        if (!getDecryptingView().equals(map.getDecryptingView())) {
            return false;
        }

        return true;
    }

    /**
     * See {@link Map#get(Object)}
     */
    public String get(String key) {
        String result = this.innerMap.get(key);
        // A plain key returns the stored value. A secure key returns the view's value when a view
        // exists; otherwise the stored ciphertext is decrypted again on each call. An absent key
        // returns null.
        if (this.secureKeys.contains(key)) {
            // If a decryptingView has been requested, use it or else decrypt just this value
            if (this.decryptingView != null) {
                result = this.decryptingView.get(key);
            }
            else {
                result = decryptValue(key, result);
            }
        }
        return result;
    }

    /**
     * Returns a modifiable copy of inner map. Secure values in it are stored encrypted.
     */
    protected Map<String, String> getInnerMap() {
        return new HashMap<>(this.getInnerMap0());
    }

    /**
     * Returns the actual inner map. Secure values in it are stored encrypted.
     */
    Map<String, String> getInnerMap0() {
        return this.innerMap;
    }

    /**
     * Materializes the decryptingView and returns a new DecryptingMap built from it.
     */
    public Map<String, String> getUnmodifiableInsecureInnerMap() {
        // Called for its side effect of creating decryptingView; the result wraps that view in a
        // further DecryptingMap.
        getDecryptingView();
        Map<String, String> result = new DecryptingMap(decryptingView);
        return result;
    }

    /**
     * Returns an unmodifiable view of the decryptingView with all secure props decrypted and
     * insecure props as stored. The view is created on the first call.
     */
    public Map<String, String> getDecryptingView() {
        if (this.unmodifiableDecryptingView == null) {
            // Built from copies of innerMap and secureKeys, so the view holds its own state. It
            // stays in step only because every write method also updates decryptingView.
            this.decryptingView = new DecryptingMap(getInnerMap(), getSecureKeys());
            this.unmodifiableDecryptingView = Collections.unmodifiableMap(this.decryptingView);
        }
        return this.unmodifiableDecryptingView;
    }

    /**
     * Returns the stored value without decrypting it.
     */
    public String getSecure(String key) {
        String result = this.innerMap.get(key);
        return result;
    }

    /**
     * Returns a modifiable copy of the secure key set. Reflects the most current properties
     * that are encrypted.
     */
    public Set<String> getSecureKeys() {
        Set<String> result = new HashSet<>(this.getSecureKeys0());
        return result;
    }

    /**
     * Returns a hash value for the secure key set and decrypted view.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + this.secureKeys.hashCode();
        hash = hash * 31 + getDecryptingView().hashCode();
        return hash;
    }

    /**
     * Returns the actual secure key set. Reflects the most current properties that
     * are encrypted.
     */
    Set<String> getSecureKeys0() {
        return this.secureKeys;
    }

    /**
     * See {@link Map#keySet()}
     */
    public Set<String> keySet() {
        return this.innerMap.keySet();
    }

    /**
     * See {@link Map#put(Object, Object)}. This will attempt to encrypt the value if the key
     * has been previously tracked as a secure key
     */
    public String put(String key, String value) throws UnsupportedOperationException {
        checkIfModifiable();

        // A plain put keeps the key's current status: a key already in secureKeys is encrypted
        // again, and any other key is stored raw.
        return put(key, value, this.secureKeys.contains(key));
    }

    /**
     * Essentially the {@link Map#put(Object, Object)} with an additional parameter to control
     * encryption.
     *
     * @param key to use
     * @param value to use. If this is not encrypted but encryption is requested, this will attempt to encrypt it
     * @param isEncryptedRequested true to save this value encrypted, false to save it raw
     * @return the replaced value
     * @throws UnsupportedOperationException if the map has been marked immutable
     */
    public String put(String key, String value, boolean isEncryptedRequested) throws UnsupportedOperationException {
        // encryptValue returns an already encrypted value unchanged, so passing stored ciphertext
        // back in does not encrypt it twice.
        if (isEncryptedRequested) {
            return putEncryptedSecureValue(key, encryptValue(key, value));
        }
        else {
            return putUnsecureValue(key, value);
        }
    }

    /**
     * Saves an already-encrypted value and marks its key as secure. The value is not encrypted here.
     *
     * @param key to store it under
     * @param value to store
     * @return the replaced value
     */
    String putEncryptedSecureValue(String key, String value) {
        checkIfModifiable();
        if (this.decryptingView != null) {
            this.decryptingView.putEncryptedSecureValue(key, value);
        }
        this.secureKeys.add(key);
        return this.innerMap.put(key, value);
    }

    /**
     * Saves a value as raw and no longer tracks its key as secure.
     *
     * @param key to store it under
     * @param value the value to store
     * @return the replaced value
     */
    String putUnsecureValue(String key, String value) {
        checkIfModifiable();
        if (this.decryptingView != null) {
            this.decryptingView.putDecryptedValue(key, value);
        }
        // Removing the key turns a secure key into a plain one; e.g. put("pw", "x", false) on a
        // secure pw stores x raw and makes get return x.
        this.secureKeys.remove(key);
        return this.innerMap.put(key, value);
    }

    /**
     * See {@link Map#putAll(Map)}
     */
    public void putAll(Map<String, String> map) {
        checkIfModifiable();
        // Entries from a DecryptingMap are copied in their internal form. Their keys are first all
        // marked plain, and then the DecryptingMap's encrypted keys are marked secure again. For
        // any other map, every key becomes plain.
        if (map instanceof DecryptingMap) {
            DecryptingMap dm = (DecryptingMap) map;
            Map<String, String> internalMap = dm.getInternalMap();
            if (internalMap != null) {
                this.innerMap.putAll(internalMap);
                this.secureKeys.removeAll(internalMap.keySet());

                // The encrypted keys of the DecryptingMap are secure again
                Set<String> internalEncryptedKeys = dm.getInternalEncryptedKeys();
                if (internalEncryptedKeys != null) {
                    this.secureKeys.addAll(internalEncryptedKeys);
                }
            }
        }
        else {
            this.innerMap.putAll(map);
            this.secureKeys.removeAll(map.keySet()); // The input map only has decrypted secure keys
        }
        if (this.decryptingView != null) {
            this.decryptingView.putAll(map);
        }
    }

    public void putAll(SecurePropMap map) {
        checkIfModifiable();
        // Copies the other map's stored values without decrypting them, marks the copied keys
        // plain and then adds the other map's secure keys.
        this.innerMap.putAll(map.innerMap);
        this.secureKeys.removeAll(map.innerMap.keySet());
        this.secureKeys.addAll(map.secureKeys);
        if (this.decryptingView != null) {
            this.decryptingView.putAllSecurePropMap(map);
        }
    }

    /**
     * Prevents this map from being modified and wraps the inner map as unmodifiable
     * -ONLY IF- this map was modifiable when this was called.
     */
    public void setUnmodifiable() {
        if (this.isModifiable()) {
            this.modifiable = false;
            // Wrapping innerMap makes direct writes throw as well as the flag check. A second call
            // does nothing, so the wrapper is never nested.
            this.innerMap = Collections.unmodifiableMap(this.innerMap);
        }
    }

    /**
     * See {@link Map#size()}
     */
    public int size() {
        return this.innerMap.size();
    }

    private void checkIfModifiable() throws UnsupportedOperationException {
        if (!this.isModifiable()) {
            throw new UnsupportedOperationException("Cannot update SecurePropMap after setting unmodifiable");
        }
    }

    private boolean isModifiable() {
        return this.modifiable;
    }

    /**
     * Encrypts a value if can and is necessary. This method will not double encrypt a value.
     *
     * @param key is used for the error message of the failed encryption if an error were to occur
     * @throws RuntimeException if the value failed to be encrypted
     * @return the encrypted value if the value was not encrypted already, otherwise the unmodified value
     */
    private String encryptValue(String key, String value) {
        String result = value;
        try {
            // Only encrypt the value if it has not already been encrypted
            if (!CryptStringUtil.isEncrypted(result)) {
                result = CryptStringUtil.encrypt(result);
            }
            return result;
        }
        catch (GeneralSecurityException e) {
            // The message names the key but not the value.
            throw new RuntimeException(String.format("Error encrypting property with key %s", key));
        }
    }

    /**
     * Returns the decrypted value.
     *
     * @param key of the value
     * @param value is the encrypted string
     * @return the decrypted value
     */
    private String decryptValue(String key, String value) {
        return CryptStringUtil.decrypt(value);
    }

    /**
     * Sets the transient modifiable flag back to true after deserialization.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // defaultReadObject restores innerMap and secureKeys; the views stay null until they are
        // requested.
        in.defaultReadObject();
        this.innerMap = new HashMap<>(this.innerMap);
        this.modifiable = true;
    }
}
