/*
 * Hibernate entity for one named value inside a property sheet. A value and a label longer than
 * 4000 characters move from their 4000-character column into a Lob column, and the other column is
 * set to null. When the value is secure, CryptStringUtil encrypts it on write and decrypts it on
 * read, and getSafeValue masks it. The secure flag, the required rule and the validity rule may
 * also come from a PropDef, which is found through the owning sheet's definition, so they only
 * apply once setPropSheet has attached the value. Each setter that changes something marks the
 * owning sheet dirty.
 */
package com.torrotix.air.property.prop_value;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(usage=CacheConcurrencyStrategy.NONE)
@Entity
@Table(name="ps_prop_value")
public class PropValue extends AbstractEntity<UUID>
implements Comparable<PropValue> {
    private static final long serialVersionUID = -6676786342302221908L;
    public static final int NAME_MAX_LEN = 255;
    /**
     * getSafeValue returns this for secure values, and setValue treats this exact string as
     * "unchanged": it keeps the stored ciphertext.
     */
    public static final String SECURE_MASK_VALUE = "****"; 
    
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name="prop_sheet_id", updatable=false)
    private PropSheet propSheet;
    
    @NotNull
    @Column(name="name", updatable=false)
    @Length(min=1, max=NAME_MAX_LEN)
    private String name;
    
    /**
     * Holds stored forms of up to 4000 characters; setValueProperty keeps exactly one of value and
     * longValue non-null.
     */
    @Column(name="value")
    @Length(max=4000)
    private String value;
    
    @Lob
    @Column(name="long_value")
    private String longValue;
    
    @Column(name="label")
    @Length(max=4000)
    private String label;
    
    @Lob
    @Column(name="long_label")
    private String longLabel;
    
    @Column(name="description")
    @Length(max=4000)
    private String description;
    
    @NotNull
    @Column(name="secure")
    @Type(type="yes_no")
    private boolean secure;
    
    /**
     * Hibernate constructor.
     */
    protected PropValue() {
    }
    
    /**
     * Restores every field as stored, without validation, encryption or dirty marking;
     * PropValueVCHelper.toObject uses it, so secure values come back still encrypted and are
     * decrypted later by getValue.
     */
    protected PropValue(UUID id, String name, String description, boolean secure, 
            String value, String longValue, String label, String longLabel) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.secure = secure;
        this.value = value;
        this.longValue = longValue;
        this.label = label;
        this.longLabel = longLabel;
    }

    /**
     * Constructs a new PropValue object with a generated, unique id.
     */
    public PropValue(String name, String value, boolean secure) {
        this.id = IDGenerator.createID();
        this.name = name;
        // The secure flag is set first, so setValue encrypts the value as it stores it; with no
        // sheet attached yet, validation against a PropDef is skipped.
        this.setSecure(secure);
        this.setValue(value);
    }
    
    /**
     * Constructs a new PropValue object with a generated, unique id.
     */
    public PropValue(String name, String value) {
        this(name, value, false);
    }
    
    /**
     * Copy constructor.  Does not copy propSheetId.
     */
    public PropValue(PropValue copy) {
        // Gets a fresh id and leaves the sheet link null so setPropSheet can attach the copy; the
        // stored forms are copied as they are, so a secure value stays encrypted and is not
        // encrypted twice.
        this.id = IDGenerator.createID();
        this.name = copy.name;
        this.value = copy.value;
        this.longValue = copy.longValue;
        this.label = copy.label;
        this.longLabel = copy.longLabel;
        this.secure = copy.secure;
        this.description = copy.description;
    }
    
    @Override
    public UUID getId() {
        return this.id;
    }

    public PropSheet getPropSheet() {
        return propSheet;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        // longValue wins when non-empty. A null result becomes "", and only a non-null result is
        // decrypted, where secure may come from the own flag or the PropDef.
        String result = StringUtils.isEmpty(longValue) ? value : longValue;
        
        if (result == null) {
            result = "";
        }
        else if (this.isSecure()) {
            result = CryptStringUtil.decrypt(result);
        }
        return result;
    }
    
    /**
     * Returns the stored form without decryption, preferring value over longValue; it can be null
     * when both are empty.
     */
    public String getRawValue() {
        String result = this.value;
        
        if (StringUtils.isEmpty(result)) {
            result = this.longValue;
        }
        return result;
    }
    
    /**
     * Always "****" when secure; otherwise the same as getValue.
     */
    public String getSafeValue() {
        String result = this.getValue();
        if (this.isSecure()) {
            result = SECURE_MASK_VALUE;
        }
        return result;
    }

    /**
     * False when no PropDef is found. Otherwise true for an empty value or one equal to the
     * default: with default "8080", both "8080" and "" give true, and "9090" gives false.
     */
    public boolean isUsingDefault() {
        boolean result = false;
        
        PropDef propDef = this.getPropDef();
        if (propDef != null) {
            String value = this.getValue();
            if (StringUtils.isEmpty(value)) {
                result = true;
            }
            else {
                result = StringUtils.equals(value, propDef.getDefaultValue());
            }
        }
        
        return result;
    }
    
    public PropDef getPropDef() {
        PropDef result = null;
        
        if (this.propSheet != null) {
            PropSheetDef propSheetDef = this.propSheet.getPropSheetDef();
            if (propSheetDef != null) {
                result = propSheetDef.getPropDef(this.name);
            }
        }
        
        return result;
    }
    
    /**
     * Checks only apply once the value is attached to a sheet whose checkValidity is true. A
     * required but empty value throws its own message, and any other failure returns false so the
     * caller throws the "not valid" message.
     */
    private boolean isValidValue(String value) {
        boolean result = true;
        
        if (this.getPropSheet() != null && this.getPropSheet().checkValidity()) {
            PropDef propDef = this.getPropDef();
            if (propDef != null && propDef.isRequired() && StringUtils.isEmpty(value)) {
                throw new TranslatableException("Value for property named %s is required but was empty.", 
                    this.name);
            }
            if (propDef != null && !propDef.isValidValue(value)) {
                result = false;
            }
        }
        
        return result;
    }
    
    public void setName(String name) {
        String oldName = this.name;
        if (StringUtils.isEmpty(name)) {
            throw new TranslatableException("Prop name was set to null or empty");
        }
        
        // The duplicate check runs only on a real change; the name is assigned before cacheRename,
        // and the old name is passed so the sheet can move its entry.
        if (!name.equals(this.name)) {
            if (this.propSheet != null && this.propSheet.containsPropValueName(name)) {
                throw new TranslatableException("A PropValue named %s "
                    + "already exists in this PropSheet.", name);
            }
            
            this.name = name;
            if (this.propSheet != null) {
                this.propSheet.getPersistenceData().setDirty(true);
                this.propSheet.cacheRename(this, oldName);
            }
        }
    }

    public void setValue(String value) {
        // An empty string, not null, is how a value is cleared.
        if (value == null) {
            throw new TranslatableException("Null value not allowed. " 
                + "Remove the PropValue instead.");
        }
        if (!this.isValidValue(value)) {
            throw new TranslatableException("Value for property named %s is not valid.", 
                this.name);
        }
        String newValue = null;
        if (this.isSecure()) {
            // Passing back the mask leaves newValue null, so nothing is stored and the existing
            // ciphertext stays.
            if (!SECURE_MASK_VALUE.equals(value)) {
                try {
                    newValue = CryptStringUtil.encrypt(value);
                } 
                catch (Exception e) {
                    throw new TranslatableException("Error encrypting value", e);
                }
            }
        } 
        else {
            newValue = value;
        }

        // For a non-secure value, the safe value is the current plaintext, so setting the same
        // value again neither stores it nor dirties the sheet; for a secure one, the safe value is
        // the mask, so any new ciphertext is stored.
        if (newValue != null && !newValue.equals(this.getSafeValue())) {
            this.setValueProperty(newValue);
            
            if (this.propSheet != null) {
                this.propSheet.getPersistenceData().setDirty(true);
            }
        }
    }

    public String getLabel() {
        return StringUtils.isEmpty(this.longLabel) ? this.label : this.longLabel;
    }

    /**
     * Split as for values: a 4000-character label goes to label, and a 4001-character label goes
     * to longLabel. Comparing with getLabel first avoids dirtying the sheet when nothing changes.
     */
    public void setLabel(String label) {
        if (!Objects.equals(this.getLabel(), label)) {
            if (label == null) {
                this.longLabel = null;
                this.label = null;
            } 
            else if (label.length() > 4000) {
                this.longLabel = label;
                this.label = null;
            } 
            else {
                this.label = label;
                this.longLabel = null;
            }
            
            if (this.propSheet != null) {
                this.propSheet.getPersistenceData().setDirty(true);
            }
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (!Objects.equals(this.description, description)) {
            this.description = description;
            if (this.propSheet != null) {
                this.propSheet.getPersistenceData().setDirty(true);
            }
        }
    }
    
    /**
     * Secure if either the own flag or the PropDef says so, so setSecure(false) cannot make a
     * value readable in plain text when its PropDef is secure.
     */
    public boolean isSecure() {
        boolean result = this.secure;
        if (!result) {
            PropDef propDef = this.getPropDef();
            if (propDef != null) {
                result = propDef.isSecure();
            }
        }
        return result;
    }
    
    /**
     * The plaintext is read before the flag flips and stored again afterwards, so turning the flag
     * on encrypts it. Turning the flag off clears the value to "" and does not store it as
     * plaintext.
     */
    public void setSecure(boolean secure) {
        if (this.secure != secure) {
            String value = this.getValue();
            this.secure = secure;
            if (secure) {
                this.setValue(value);
            } 
            else {
                this.setValue("");
            }
            if (this.propSheet != null) {
                this.propSheet.getPersistenceData().setDirty(true);
            }
        }
    }
    
    /**
     * The sheet can be attached only once; any later call throws.
     */
    public void setPropSheet(PropSheet propSheet) {
        if (this.propSheet != null) {
            throw new TranslatableException("Cannot set PropSheet when it "
                + "has already been set.");
        }
        if (!this.isValidValue(this.value)) {
            throw new TranslatableException("Value for property named %s is not valid.", 
                this.name);
        }
        
        this.propSheet = propSheet;
        propSheet.getPersistenceData().setDirty(true);
    }
    
       
    /**
     * Compare by name, case insensitive
     * 
     * {@inheritDoc}
     */
    @Override
    public int compareTo(PropValue other) {
        // "Port" and "port" compare as equal, so a sorted set keeps only one of them.
        return this.name.compareToIgnoreCase(other.name);
    }
    
    /**
     * These raw accessors skip validation, encryption and dirty marking; PropValueVCHelper.toXML
     * reads the stored columns through them.
     */
    protected void setId0(UUID id) {
        this.id = id;
    }
    
    protected void setName0(String name) {
        this.name = name;
    }
    
    protected String getValue0() {
        return this.value;
    }
    
    protected String getLongValue0() {
        return this.longValue;
    }
    
    protected String getLabel0() {
        return this.label;
    }
    
    protected String getLongLabel0() {
        return this.longLabel;
    }
    
    protected boolean isSecure0() {
        return this.secure;
    }
    
    private void setValueProperty(String newValue) {
        if (newValue.length() > 4000) {
            this.longValue = newValue;
            this.value = null;
        } 
        else {
            this.longValue = null;
            this.value = newValue;
        }
    }
}
