/*
 * The value part shared by authentication and authorization realm properties: a string value and
 * a secure flag, mapped as columns of each subclass's own table. A secure value is stored
 * encrypted with CryptStringUtil and decrypted again by getValue, so callers always read the plain
 * value; getDisplayValue masks it for output. The subclasses supply the owning realm and the name
 * through their embedded ids.
 */
package com.torrotix.security;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;

@MappedSuperclass
public abstract class AbstractRealmProperty {

    /**
     * What getDisplayValue shows instead of a secure value; a client that sends this text back
     * leaves the stored secure value unchanged.
     */
    public static final String SECURE_VALUE_MASK = "****";

    /**
     * Plain text, or the encrypted text when secure is set.
     */
    @Column(name = "value")
    private String value;

    @Column(name = "secure")
    @Type(type = "yes_no")
    private boolean secure;

    /**
     * Required by hibernate.
     */
    protected AbstractRealmProperty() {
    }

    /**
     * Starts as a plain (not secure) value; the owning realm calls setSecure afterwards.
     */
    protected AbstractRealmProperty(String value) {
        this.value = value;
        this.secure = false;
    }

    /**
     * @return the name of this property, taken from the subclass's id
     */
    public abstract String getName();

    /**
     * @return the plain value, decrypted when the property is secure
     */
    public String getValue() {
        String result = value;
        if (secure && value != null && CryptStringUtil.isEncrypted(value)) {
            result = CryptStringUtil.decrypt(value);
        }
        return result;
    }

    /**
     * Stores a new plain value. On a secure property the value is encrypted at once by
     * setSecure(true), which the realm calls after every set; the mask text is ignored on a
     * secure property so that echoing the masked value back keeps the stored one.
     */
    public void setValue(String value) {
        if (secure && SECURE_VALUE_MASK.equals(value)) {
            return;
        }
        this.value = value;
        this.secure = false;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * Encrypts the stored value when turning secure on and decrypts it when turning it off.
     * @throws GeneralSecurityException if the value cannot be encrypted
     */
    public void setSecure(boolean secure)
    throws GeneralSecurityException {
        if (secure && !this.secure) {
            if (value != null) {
                value = CryptStringUtil.encrypt(value);
            }
        }
        else if (!secure && this.secure) {
            value = getValue();
        }
        this.secure = secure;
    }

    /**
     * @return the value for display: the mask for a non-empty secure value, else the value
     */
    public String getDisplayValue() {
        String result = value;
        if (secure && value != null && !value.isEmpty()) {
            result = SECURE_VALUE_MASK;
        }
        return result;
    }
}
