/*
 * Keeps a set of secret property values in two parallel forms: an encrypted set that is the only
 * field serialized, and a plaintext set that is rebuilt lazily from it. Every mutating call goes
 * through checkIfModifiable and initializeUnencryptedSet first, then updates the plaintext set,
 * the redactor builder and the encrypted set together. The redactor is built from the builder on
 * first use and discarded whenever a secret is added, so redactSecureValues always reflects the
 * current contents. Calling setUnmodifiable freezes both sets, after which any add or clear
 * throws.
 */
package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.air.plugin_command.redaction.ACRedactor;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class SecurePropSet implements Serializable {

    private static final long serialVersionUID = 8720425626031124899L;
    /**
     * The only non-transient state, so only encrypted values are written when the object is
     * serialized.
     */
    private Set<String> innerSet; 
    /**
     * Decrypted mirror of innerSet, rebuilt through initializeUnencryptedSet.
     */
    private transient Set<String> unencryptedSet;
    private transient boolean modifiable;
    private transient ACRedactor.Builder redactorBuilder;
    private transient ACRedactor redactor;
    
    public SecurePropSet(){
        innerSet = new LinkedHashSet<>();
        unencryptedSet = new LinkedHashSet<>();
        modifiable = true;
        redactorBuilder = ACRedactor.builder();
    }
    
    // copy constructor
    public SecurePropSet(SecurePropSet original){
        // Both getters return new LinkedHashSet copies, so later changes to either object do not
        // reach the other.
        innerSet = original.getInnerSet();
        unencryptedSet = original.getUnencryptedSet();
        modifiable = true;
        redactorBuilder = ACRedactor.builder();
        // Re-registers every plaintext secret, because the redactor builder itself is not copied
        // from the original.
        redactorBuilder.addSecrets(unencryptedSet);
    }
    
    /**
     * The add() method will first un-secure the provided value, check for its 
     * existence within the unencrypted set, add it to the secure, redactor, and encrypted 
     * sets and return true. 
     * @return true if value was added to the unencrypted set (false if it was already present in the unencrypted set)
     */
    public boolean add(String value) throws UnsupportedOperationException{
        checkIfModifiable();
        initializeUnencryptedSet();
        
        boolean result;
        String unsecureValue = unsecureValue(value);
    
        // Duplicates are detected on the decrypted form, so the redactor and innerSet change only
        // when this returns true.
        result = unencryptedSet.add(unsecureValue);
        
        // If the set has changed, add the value to the redactor and secure sets
        if (result) {
            addSecureProperty(unsecureValue);
            String secureValue = secureValue(unsecureValue);
            innerSet.add(secureValue);
        }
        
        return result;
    }
    
    /**
     * Adds all of the given values.
     * @return true if any value was added to the unencrypted set
     */
    public boolean addAll(Collection<String> values) throws UnsupportedOperationException {
        checkIfModifiable();
        initializeUnencryptedSet();
        
        boolean result = false;
        for (String value : values) {
            // add is evaluated before the OR, so it runs for every value; with result first,
            // short-circuiting would skip every add after the first true.
            result = add(value) || result;
        }
        
        return result;
    }
    
    public void clear() throws UnsupportedOperationException {
        checkIfModifiable();
        unencryptedSet.clear();
        innerSet.clear();
        // Nulling both forces getRedactorBuilder and getRedactor to start again from an empty
        // builder.
        redactorBuilder = null;
        redactor = null;
    }
    
    public boolean contains(String value){
        initializeUnencryptedSet();
        // The argument is compared as given against the decrypted values; it is not passed through
        // unsecureValue first.
        return unencryptedSet.contains(value);
    }
    
    public boolean containsAll(Collection<String> values){
        initializeUnencryptedSet();
        return unencryptedSet.containsAll(values);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SecurePropSet)) {
            return false;
        }
                           
        SecurePropSet set = (SecurePropSet) obj;
        // Equality and hashCode both use the decrypted set, so two sets whose ciphertexts differ
        // but whose plaintexts match compare equal.
        if (!getUnmodifiableUnencryptedSet().equals(set.getUnmodifiableUnencryptedSet())) {
            return false; 
        }
        
        return true;
    }

    protected Set<String> getInnerSet(){
        return new LinkedHashSet<>(innerSet);
    }
    
    public Set<String> getUnmodifiableUnencryptedSet() {
        initializeUnencryptedSet();
        return Collections.unmodifiableSet(unencryptedSet);
    }
    
    protected Set<String> getUnencryptedSet() {
        initializeUnencryptedSet();
        return new LinkedHashSet<>(unencryptedSet);
    }
    
    @Override
    public int hashCode() {
        return getUnmodifiableUnencryptedSet().hashCode();
    }
   
    public boolean isEmpty(){
        // isEmpty and size read innerSet, which is populated even before the plaintext set has
        // been rebuilt.
        return innerSet.isEmpty();
    }
    
    public boolean isModifiable() {
        return modifiable;
    }
    
    public Iterator<String> insecureIterator(){
        initializeUnencryptedSet();
        Set<String> unmod = Collections.unmodifiableSet(unencryptedSet);
        return  unmod.iterator();
    }
    
    public Iterator<String> secureIterator(){
        Set<String> unmod = Collections.unmodifiableSet(innerSet);
        return  unmod.iterator();
    }
    
    public boolean remove(String value) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
    
    public boolean removeAll(Collection<String> values) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
    
    public boolean retainAll(Collection<String> values) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
    
    public void setUnmodifiable() {
        if (isModifiable()) {
            modifiable = false;
            innerSet = Collections.unmodifiableSet(innerSet);
            // Must run before the wrap: once unencryptedSet is unmodifiable, the lazy rebuild
            // could no longer add to it.
            initializeUnencryptedSet();
            unencryptedSet = Collections.unmodifiableSet(unencryptedSet);
        }
    }
    
    public int size() {
        return innerSet.size();
    }

    public Object[] toArray(){
        initializeUnencryptedSet();
        return unencryptedSet.toArray();
    }
    
    public String[] toArray(String[] values){
        initializeUnencryptedSet();
        return unencryptedSet.toArray(values);
    }
    
    /**
     * Interface to allow access to the private redactor from other classes
     * @param input
     * @return String redacted of any secure values
     */
    public String redactSecureValues(String input) {
        return getRedactor().redact(input);
    }
    
    private void checkIfModifiable() throws UnsupportedOperationException {
        if (!isModifiable()) {
            throw new UnsupportedOperationException("Cannot update SecurePropSet after setting unmodifiable");
        }
    }
    
    private void initializeUnencryptedSet() {
        if (!isUnencryptedSetInitialized()) {
            for (String value : innerSet) {
                unencryptedSet.add(unsecureValue(value));
            }
        }
    }
    
    private boolean isUnencryptedSetInitialized() {
        // False only when the plaintext set is empty but encrypted values exist. For example,
        // after deserializing three entries this returns false, and all three are decrypted.
        return !(unencryptedSet.size() == 0 && innerSet.size() > 0);
    }
    
    private String secureValue(String value){
        String result = value;
        try {
            // Already-encrypted input is stored unchanged rather than encrypted a second time.
            if (!CryptStringUtil.isEncrypted(result)) {
                result = CryptStringUtil.encrypt(result);
            }
        }
        catch (GeneralSecurityException e){
            // The checked GeneralSecurityException becomes unchecked, so add needs no throws
            // clause for it.
            throw new RuntimeException("Error encrypting property");
        }
        return result;
    }
    
    private String unsecureValue(String value){
        return CryptStringUtil.decrypt(value);
    }
    
    private ACRedactor getRedactor() {
        if (redactor == null) {
            redactor = getRedactorBuilder().build();
        }
        return redactor;
    }
    
    private ACRedactor.Builder getRedactorBuilder() {
        if (redactorBuilder == null) {
            redactorBuilder = ACRedactor.builder(); 
        }
        return redactorBuilder;
    }
    
    private void addSecureProperty(String secret) {
        // Drops any built redactor so the next redaction rebuilds it with the new secret included.
        redactor = null;
        getRedactorBuilder().addSecret(secret);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Transient fields arrive as null or false, so the set and the modifiable flag are
        // restored here. The redactor builder is rebuilt from the restored secrets.
        innerSet = new LinkedHashSet<>(innerSet);
        unencryptedSet = new LinkedHashSet<>();
        modifiable = true;
        initializeUnencryptedSet();
        redactorBuilder = ACRedactor.builder();
        redactorBuilder.addSecrets(unencryptedSet);
    }
}
