/*
 * Holds one persistent property definition inside a sheet definition: its name, type, default
 * value, validation pattern and ordered allowed values. Each setter that really changes a value
 * marks the owning sheet definition dirty. The type is stored as a string and resolved lazily to
 * an enum, and it can change only once after construction by name. The type decides how defaults
 * are validated and encrypted. Defaults longer than 4000 characters move to a separate
 * large-object column, and default-value changes are announced as events through the configured
 * sender.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "ps_prop_def")
public class PropDef extends AbstractEntity<UUID> implements Comparable<PropDef> {

    /** use for serialization */
    private static final long serialVersionUID = 1L;
    /**
     * Returned instead of a non-empty secure default. Setting a secure default to exactly this
     * string leaves the stored encrypted value untouched.
     */
    public static final String SECURE_MASK_VALUE = "****";
    /** Use for allowed values check on property validation **/
    static final String ALLOWED_VALUES_CHECK_DISABLED = "com.torrotix.air.property.prop_def.PropDef.disableAllowedValuesCheck";
    
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    
    /**
     * The join column is neither inserted nor updated through this mapping. setPropSheetDef lets
     * the sheet be assigned only while none is set.
     */
    @NotNull
    @ManyToOne(optional = false)
    @JoinColumn(name = "prop_sheet_def_id", insertable = false, updatable = false, nullable = false)
    private PropSheetDef propSheetDef;
    
    @NotNull
    @Column(name = "name")
    @Length(min=1, max=256)
    private String name;
    
    @Column(name = "description")
    @Length(max=4000)
    private String description;
    
    @Column(name = "placeholder")
    @Length(max=4000)
    private String placeholder;

    /**
     * The raw type string as persisted. Names not in PropDefType resolve to CUSTOM instead of
     * failing.
     */
    @Column(name = "property_type")
    private String typeName;
    
    /**
     * The cached enum form of typeName, filled on the first getType call. Because it is transient,
     * it is derived again after loading.
     */
    private transient PropDefType type;
    
    @Column(name = "label")
    @Length(max=256)
    private String label;
    
    @Column(name = "default_value")
    @Length(max=4000)
    private String defaultValue;

    @Column(name = "default_label")
    @Length(max=4000)
    private String defaultLabel;
    
    @Column(name = "pattern")
    @Length(max=256)
    private String pattern;
    
    /**
     * Receives defaults longer than 4000 characters, which the defaultValue column cannot hold.
     * After setValueProperty, at most one of the two columns is non-null.
     */
    @Lob
    @Column(name = "long_default_value")
    private String longDefaultValue;
    
    @NotNull
    @Column(name = "required")
    @Type(type = "yes_no")
    private boolean required;

    @NotNull
    @Column(name = "hidden")
    @Type(type = "yes_no")
    private boolean hidden;

    /**
     * The index_order column keeps the list order. Because of orphan removal, dropping an entry
     * from this list deletes its row.
     */
    @OneToMany(fetch=FetchType.EAGER, orphanRemoval=true)
    @Cascade(CascadeType.ALL)
    @OrderColumn(name = "index_order", nullable = false)
    @JoinColumn(name = "prop_def_id", nullable = false)
    private List<PropDefAllowedValue> allowedValues;

    /**
     * Holds only the id of the sheet definition a PROP_SHEET_REF property may point to.
     * getAllowedPropSheetDef looks that sheet up through the factory registry on each read.
     */
    @Column(name = "allowed_prop_sheet_def_id")
    @Type(type = "uuid-char")
    private UUID allowedPropSheetDefReference;

    // allows null to occur
    @OneToOne(mappedBy = "propDef", fetch = FetchType.EAGER)
    @Cascade(CascadeType.ALL) // can be modified, and deleted.
    private HttpPropInfo httpPropInfo;
    
    /**
     * This is false only after the public name constructor, which allows one change of type. Every
     * other constructor and setType/setTypeName set it to true, after which a differing type
     * throws.
     */
    private transient boolean typeHasBeenSet;

    public static enum PropDefType {
        TEXT,
        TEXTAREA,
        VALIDATION_TEXT,
        PASSWORD,
        CHECKBOX,
        SELECT,
        MULTI_SELECT,
        ORDERED_TAG_MULTI_SELECT,
        SECURE,
        PROP_SHEET_REF,
        CUSTOM,
        HTTP_SELECT,
        HTTP_MULTI_SELECT,
        HTTP_CHECKED_MULTI_SELECT,
        SCRIPTED_SELECT,
        SCRIPTED_MULTI_SELECT,
        SCRIPTED_CHECKED_MULTI_SELECT,
        CHECKED_MULTI_SELECT,
        BUTTON,
        PARAGRAPH,
        DATETIME;
        
        /**
         * Unknown names fall back to CUSTOM, so internalValueOf("FOO") returns CUSTOM. A null name
         * makes valueOf throw NullPointerException, which is not caught.
         */
        static PropDefType internalValueOf(String typeName) {
            try {
                return valueOf(typeName);
            }
            catch (IllegalArgumentException e) {
                return CUSTOM;
            }
        }

        /**
         * Values of these types are comma-separated lists. isValidValue checks each split piece
         * against the pattern.
         */
        public boolean isMultiValued() {
            return ORDERED_TAG_MULTI_SELECT.equals(this) ||
                   MULTI_SELECT.equals(this) ||
                   HTTP_MULTI_SELECT.equals(this) ||
                   SCRIPTED_MULTI_SELECT.equals(this) ||
                   HTTP_CHECKED_MULTI_SELECT.equals(this) ||
                   SCRIPTED_CHECKED_MULTI_SELECT.equals(this);                
        }

        /**
         * These three types carry a static allowed-value list. inAllowedValues enforces membership
         * only for SELECT and MULTI_SELECT.
         */
        public boolean hasAllowedValues() {
            return ORDERED_TAG_MULTI_SELECT.equals(this) ||
                   MULTI_SELECT.equals(this) ||
                   SELECT.equals(this);
        }

        /**
         * HTTP types get their choices from HttpPropInfo. addAllowedValue rejects them, and
         * getHttpPropInfo creates the info on demand.
         */
        public boolean isHttpBased() {
            return HTTP_MULTI_SELECT.equals(this) ||
                   HTTP_SELECT.equals(this) ||
                   HTTP_CHECKED_MULTI_SELECT.equals(this);
        }

        /**
         * Scripted types, with BUTTON counted among them. addAllowedValue throws for all of these.
         */
        public boolean isScriptedBased() {
            return SCRIPTED_CHECKED_MULTI_SELECT.equals(this) ||
                    SCRIPTED_SELECT.equals(this) ||
                    SCRIPTED_MULTI_SELECT.equals(this) ||
                    BUTTON.equals(this);
        }
    }
    
    /**
     * Yields a definition with a fresh id, TEXT type and an empty allowed list, but with no sheet
     * and no name yet.
     */
    protected static PropDef create() {
        return new PropDef(42);
    }
    
    /**
     * Compares names ignoring case, checking the left name for null first. A null left name sorts
     * first and a null right name sorts last; for example, "alpha" against "Beta" gives a negative
     * result.
     */
    public static class PropDefNameComparator implements Comparator<PropDef> {
        @Override
        public int compare(PropDef property1, PropDef property2) {
            String name1 = property1.getName();
            String name2 = property2.getName();
            
            int result = 0;
            if (name1 == null) {
                result = -1;
            }
            else if (name2 == null) {
                result = 1;
            }
            else {
                result = name1.compareToIgnoreCase(name2);
            }
            return result;
        }
    }
    
    /**
     * Loaded instances keep typeHasBeenSet true, so their type can no longer be changed.
     */
    protected PropDef() {
        // Do nothing and let hibernate populate the object.
        typeHasBeenSet = true;
    }
    
    /**
     * The int argument is unused and only selects this constructor. The constructor supplies a new
     * id, the TEXT type and an empty allowed list, and the other public constructors chain to it.
     */
    protected PropDef(int dummy) {
        this.id = IDGenerator.createID();
        typeName = PropDefType.TEXT.toString();
        this.allowedValues = new ArrayList<PropDefAllowedValue>();
        typeHasBeenSet = true;
    }

    /**
     * Allowed values start empty whatever the type, and type and typeName are stored as given
     * without being checked against each other.
     */
    protected PropDef(UUID id,
                      String name,
                      String description,
                      String placeholder,
                      String pattern,
                      String typeName,
                      PropDefType type,
                      String label,
                      boolean required,
                      boolean hidden,
                      HttpPropInfo httpPropInfo,
                      String defaultValue,
                      String longDefaultValue,
                      String defaultLabel) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.placeholder = placeholder;
        this.pattern = pattern;
        this.typeName = typeName;
        this.type = type;
        this.label = label;
        this.required = required;
        this.hidden = hidden;
        this.httpPropInfo = httpPropInfo;
        this.defaultValue = defaultValue;
        this.longDefaultValue = longDefaultValue;
        this.defaultLabel = defaultLabel;
        this.allowedValues = new ArrayList<PropDefAllowedValue>();
        typeHasBeenSet = true;
    }

    /**
     * typeHasBeenSet ends up false, so the caller may set the real type once. The template's
     * default is copied straight into the field, which bypasses validation, encryption and events.
     */
    public PropDef(PropSheetDef propSheetDef, String name) {
        this(42);
        if (propSheetDef == null) {
            throw new IllegalArgumentException("Property definition requires a property sheet definition");
        }
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Property definition requires a name");
        }
        this.propSheetDef = propSheetDef;

        if (propSheetDef.getTemplate() != null && propSheetDef.getTemplate().getPropDef(name) != null) {
            this.defaultValue = propSheetDef.getTemplate().getPropDef(name).getDefaultValue();
        }

        this.name = name;
        typeHasBeenSet = false;
    }

    /**
     * The copy gets a new id and the given sheet. defaultValue is copied in its stored form, so it
     * is still encrypted for secure types, and typeHasBeenSet stays true from the chained
     * constructor.
     */
    public PropDef(PropSheetDef propSheetDef, PropDef copy) {
        this(42);
        if (propSheetDef == null) {
            throw new IllegalArgumentException
                ("Property definition requires a property sheet definition");
        }
        if (copy == null) {
            throw new IllegalArgumentException
            ("Copying a property definition requires a property definition");
        }

        this.propSheetDef = propSheetDef;

        this.defaultValue = copy.defaultValue;
        this.longDefaultValue = copy.longDefaultValue;
        this.defaultLabel = copy.defaultLabel;
        this.description = copy.description;
        this.hidden = copy.hidden;
        this.label = copy.label;
        this.pattern = copy.pattern;
        this.name = copy.name;
        this.required = copy.required;
        this.typeName = copy.typeName;
        this.type = copy.type;
        // Each value is re-added through addAllowedValue with a new id owned by this definition.
        // Because of that, copying throws if the copied type is HTTP or scripted.
        if (copy.allowedValues != null) {
            this.allowedValues = new ArrayList<PropDefAllowedValue>();
            for (PropDefAllowedValue allowedValue: copy.allowedValues) {
                addAllowedValue(allowedValue.getValue(), allowedValue.getLabel());
            }
        }
        // Any HTTP info is duplicated and bound to this definition. getHttpPropInfo creates one
        // later for HTTP types that have none.
        this.httpPropInfo = copy.getHttpPropInfo() != null ? new HttpPropInfo(this, copy.getHttpPropInfo()) : null;
    }

    @Override
    public UUID getId() {
        return id;
    }
    
    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Removing and re-adding around the change lets the sheet file this definition under its new
     * name. A null name throws NullPointerException before anything changes.
     */
    public void setName(String name) {
        if (!name.equals(this.name)) {
            propSheetDef.removePropDef(this);
            this.name = name;
            propSheetDef.addPropDef(this);
        }
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        // Objects.equals treats two nulls as equal, so only a real change marks the sheet dirty;
        // the setters below follow the same rule.
        if (!Objects.equals(this.description, description)) {
            this.description = description;
            propSheetDef.setDirty(true);
        }
    }
    
    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        if (!Objects.equals(this.placeholder, placeholder)) {
            this.placeholder = placeholder;
            propSheetDef.setDirty(true);
        }
    }
    
    public String getLabel() {
        return label;
    }
    
    public void setLabel(String label) {
        if (!Objects.equals(this.label, label)) {
            this.label = label;
            propSheetDef.setDirty(true);
        }
    }
    
    public String getPattern() {
        return pattern;
    }

    /**
     * Returns true if the given value matches the regex pattern of the property
     * definition as well as being in the allowedValues list of the property
     * definition.
     * 
     * @param value the value to check
     * @return whether or not the value is valid for this property definition
     */
    public boolean isValidValue(String value) {
        // Null or empty values always pass, so this method never enforces required.
        if (StringUtils.isEmpty(value)) {
            return true;
        }
        if (value.contains("${")) { // Must not be an absolute value. For example "automation-${ap.foo}"
            return true; 
        }

        String pattern = getPattern();

        boolean matchesPattern;
        if (StringUtil.isEmpty(pattern)) {
            matchesPattern = true;
        } else {
            RegexMatcher matcher = RegexMatcher.create(pattern);
            // could contain commas
            if (getType().isMultiValued()) {
                // Every comma-separated piece must match. With pattern [a-z]+, "ab,cd" passes, and
                // "ab,1" returns false at once without the allowed-value check.
                String[] vals = value.split(",");
                for (String val : vals) {
                    if (!matcher.matches(val)) {
                        return false;
                    }
                }
                matchesPattern = true;
            }
            else if (isSecure()) {
                // Only the pattern test sees the decrypted text; the allowed-value check below
                // still receives the value as passed in.
                String decryptedValue = decryptValue(value);
                matchesPattern = matcher.matches(decryptedValue);
            }
            else {
                matchesPattern = matcher.matches(value);
            }
        }
        
        // Both checks must hold. For multi-valued types, only the allowed-value check can still
        // fail at this point.
        return matchesPattern && inAllowedValues(value);
    }

    /**
     * A single allowed value containing "${" turns off the membership check for the whole list.
     */
    private boolean checkIfAnyAllowedValueStringsHasPropertyReference() {
        return getAllowedValueStrings().stream().anyMatch(allowedStr -> {
            return allowedStr.contains("${");
        });
    }
    
    /**
     * Determine if given value is included in allowed values for the propdef
     */
    private boolean inAllowedValues(String value) {
        
        if (allowedValuesCheckDisabled()) {
            return true;
        }
        
        boolean allowedValuesPropRef = checkIfAnyAllowedValueStringsHasPropertyReference();
        
        // SELECT requires an exact, case-sensitive match with one allowed value string.
        if (getType().equals(PropDefType.SELECT) && !allowedValuesPropRef) {
            return getAllowedValueStrings().contains(value);
        }
        if (getType().equals(PropDefType.MULTI_SELECT) && !allowedValuesPropRef) {
            // Each comma-split piece must be an allowed value, and empty pieces are accepted. With
            // allowed [a, b], "a,b" and "a,,b" pass but "a,c" fails.
            return Arrays.stream(value.split(","))
                        .allMatch(val -> StringUtils.isEmpty(val) || getAllowedValueStrings().contains(val));
        }
        // All other types, ORDERED_TAG_MULTI_SELECT included, skip the membership check.
        return true;
    }
    
    /**
     * Reads the system property on every call, so it can be changed while running. Only a value
     * that reads "true" ignoring case after trimming disables the check; absent or any other value
     * keeps it on.
     */
    private boolean allowedValuesCheckDisabled() {
        return Boolean.valueOf(System.getProperty(ALLOWED_VALUES_CHECK_DISABLED, "false").trim());
    }
        
    public void setPattern(String pattern) {
        if (!Objects.equals(this.pattern, pattern)) {
            this.pattern = pattern;
            propSheetDef.setDirty(true);
        }
    }
    
    /**
     * Get the default value of this property definition. If this is a secure property definition, it will return the decrypted value.
     * Use getSafeDefaultValue() if you intend to display it in a UI.
     *
     * @return the decrypted default value
     */
    public String getDefaultValue() {
        // longDefaultValue wins whenever it is non-empty. setValueProperty keeps only one of the
        // two set.
        String result = StringUtil.isEmpty(longDefaultValue) ? defaultValue : longDefaultValue;
        
        // A missing default comes back as an empty string, never null.
        if (result == null) {
            result = "";
        }
        else if (isSecure()) {
            // Secure defaults are stored encrypted and decrypted on every read.
            result = decryptValue(result);
        }
        
        return result;
    }

    /**
     * Returns the stored, undecrypted form and prefers defaultValue. Unlike getDefaultValue, it
     * returns null when neither field is set.
     */
    public String getRawDefaultValue() {
        String result = defaultValue;
        if (StringUtils.isEmpty(result)) {
            result = longDefaultValue;
        }

        return result;
    }

    /**
     * Masks any non-empty secure default; an empty secure default stays empty.
     */
    public String getSafeDefaultValue() {
        String result = getDefaultValue();
        if (isSecure() && !StringUtils.isEmpty(result)) {
            result = SECURE_MASK_VALUE;
        }
        return result;
    }
    
    /**
     * Passes the current type name so only the default changes, while still going through
     * validation, encryption and the change event.
     */
    public void setDefaultValue(String value) {
        setTypeNameAndDefaultValue(typeName, value);
    }

    /**
     * @param newValue - the encrypted value in some cases...
     *
     * If the length of the newValue is over 4000 then it gets set to longDefaultValue
     *   and defaultValue is set to null.
     * Otherwise:
     *    defaultValue is set to newValue
     *    longDefaultValue is set to null
     */
    private void setValueProperty(String newValue) {
        // Length is measured on the stored form, so for secure types the encrypted text decides
        // the column. Callers never pass null, because setTypeNameAndDefaultValue turns null into
        // an empty string.
        if (newValue.length() > 4000) {
            this.longDefaultValue = newValue;
            this.defaultValue = null;
        }
        else {
            this.longDefaultValue = null;
            this.defaultValue = newValue;
        }
    }
    
    public String getDefaultLabel() {
        return defaultLabel;
    }

    public void setDefaultLabel(String defaultLabel) {
        if (!Objects.equals(this.defaultLabel, defaultLabel)) {
            this.defaultLabel = defaultLabel;
            propSheetDef.setDirty(true);
        }
    }

    private void sendDefaultValueEvent() {
        // Sends the current default as the old value and the same text as the new value, with an
        // empty string for null. For secure types, both carry the decrypted text.
        String defValue = getDefaultValue();
        String newDefValue = "";
        if (defValue != null) {
            newDefValue = defValue;
        }
        sendDefaultValueEvent(defValue, newDefValue);
    }

    private void sendDefaultValueEvent(String oldValue, String newValue) {
        PropertyConfiguration config = PropertyConfiguration.getInstance();
        EventSender eventSender = config.getEventSender();
        // With no configured event sender, nothing is sent and no error is raised.
        if (eventSender != null) {
            PropDefDefaultValueEvent defaultValueEvent =
                    new PropDefDefaultValueEvent(this, oldValue, newValue);
            eventSender.sendEvent(defaultValueEvent);
        }
    }

    /**
     * Returns a new list, so changes to it do not alter the persisted order or contents; the entry
     * objects themselves are shared.
     */
    public List<PropDefAllowedValue> getAllowedValues() {
        List<PropDefAllowedValue> result = new ArrayList<PropDefAllowedValue>();
        for (PropDefAllowedValue value : allowedValues) {
            result.add(value);
        }
        return result;
    }
    
    /**
     * Lists values in stored order and builds a new list on every call. inAllowedValues uses it
     * for membership tests.
     */
    public List<String> getAllowedValueStrings() {
        List<String> result = new ArrayList<String>();
        for (PropDefAllowedValue value : allowedValues) {
            result.add(value.getValue());
        }
        return result;
    }

    /**
     * Blank labels are skipped, so the result can be shorter than the value list and its positions
     * need not line up with it.
     */
    public List<String> getAllowedValueLabels() {
        List<String> result = new ArrayList<>();
        for (PropDefAllowedValue value : getAllowedValues()) {
            if (StringUtils.isNotBlank(value.getLabel())) {
                result.add(value.getLabel());
            }
        }
        return result;
    }
    
    /**
     * Checks the current type, so the type must be set before values are added. A label may be
     * null.
     */
    public void addAllowedValue(String value, String label) {
        if (getType().isHttpBased()) {
            throw new TranslatableException("Cannot set allowed values on HTTP properties.");
        }
        if (getType().isScriptedBased()) {
            throw new TranslatableException("Cannot set allowed values on Scripted properties.");
        }
        allowedValues.add(new PropDefAllowedValue(this, value, label));
    }
    
    public boolean removeAllowedValue(PropDefAllowedValue allowedValue) {
        // The sheet is marked dirty only when the entry is present according to the entity's
        // equals.
        if (allowedValues.contains(allowedValue)) {
            propSheetDef.setDirty(true);
        }
        return allowedValues.remove(allowedValue);
    }
    
    public void removeAllAllowedValues() {
        if (!allowedValues.isEmpty()) {
            allowedValues.clear();
            propSheetDef.setDirty(true);
        }
    }
    
    public boolean isRequired() {
        return required;
    }
    
    /**
     * Changing required also emits a default-value event carrying the current default.
     */
    public void setRequired(boolean required) {
        if (this.required != required) {
            this.required = required;
            sendDefaultValueEvent();
            propSheetDef.setDirty(true);
        }
    }
    
    public boolean isHidden() {
        return hidden;
    }
    
    public void setHidden(boolean hidden) {
        if (this.hidden != hidden) {
            this.hidden = hidden;
            propSheetDef.setDirty(true);
        }
    }
    
    /**
     * Resolved once and cached. After setType0(null), the type is derived again from typeName.
     */
    public PropDefType getType() {
        if (type == null) {
            type = PropDefType.internalValueOf(typeName);
        }
        return type;
    }
    
    public String getTypeName() {
        return typeName;
    }

    /**
     * Shared path for type and default changes. It checks the type name and applies a type change
     * at most once. It then validates, encrypts if secure, stores and announces the default, but
     * only when it differs from the current decrypted default or the type just changed.
     */
    private void setTypeNameAndDefaultValue(String typeName, String defaultValue) {
        boolean hasChange = false;
        boolean setDefault = false;
        // Captured before any type change, so it is decrypted under the old type.
        String currentDefault = getDefaultValue();
        if (StringUtils.isBlank(typeName)) {
            throw new IllegalArgumentException("Type is required.");
        }
        if (defaultValue == null) {
            // Null becomes an empty string, which always passes isValidValue.
            defaultValue = "";
        }
        // The comparison is exact and case-sensitive. "text" against "TEXT" counts as a change,
        // and "text" would resolve to CUSTOM.
        if (!this.typeName.equals(typeName)) {
            // Only definitions built by the name constructor reach this point with the flag false,
            // and only for their first type change.
            if (typeHasBeenSet) {
                throw new UnsupportedOperationException("Cannot change the type of a prop def " +
                    "once it has been set. Instead delete the property and recreate it. Changed " +
                    "type of property " + getName() + " from " + this.typeName + " to " +
                    typeName);
            }
            typeHasBeenSet = true;

            this.typeName = typeName;
            // The cache is reset here so that isValidValue and isSecure below use the new type.
            type = PropDefType.internalValueOf(typeName);
            setDefault = true;
            hasChange = true;
        }

        // If it has changed or we just set it (and may be decrypting it)
        // We must make sure we are getting the true subtle difference.
        if (!StringUtils.equals(defaultValue, currentDefault) || setDefault) {
            // Validation runs on the plaintext default against the pattern and allowed values of
            // the type now in effect.
            if (!isValidValue(defaultValue)) {
                throw new TranslatableException(
                            "Value for property definition named '%s' is not valid.", name);
            }

            if (isSecure()) {
                // if setting it to an already hidden value then we don't do anything.
                // over-ride with the same value already there.
                if (!SECURE_MASK_VALUE.equals(defaultValue)) {
                    // The encrypted text goes to storage, while the event carries the plaintext
                    // old and new defaults.
                    try {
                        String newValue = CryptStringUtil.encrypt(defaultValue);
                        setValueProperty(newValue);
                        sendDefaultValueEvent(currentDefault, defaultValue);
                        hasChange = true;
                    }
                    catch (Exception e) {
                        // Encryption failures are rethrown unchecked, possibly after the type has
                        // already changed.
                        throw new RuntimeException("Error encrypting value", e);
                    }
                }
            }
            else {
                setValueProperty(defaultValue);
                sendDefaultValueEvent(currentDefault, defaultValue);
                hasChange = true;
            }
        }

        // This runs after the fields were changed, so if the check throws, the in-memory changes
        // remain.
        if (hasChange) {
            this.propSheetDef.assertCanModifyIfDbPersistent();
            propSheetDef.setDirty(true);
        }
    }

    public void setType(PropDefType type) {
        // Re-submits the current decrypted default. Switching TEXT to SECURE therefore validates
        // and encrypts the existing default, and the type is locked afterwards.
        setTypeNameAndDefaultValue(type.toString(), this.getDefaultValue());
        typeHasBeenSet = true;
    }

    public void setTypeName(String typeName) {
        setTypeNameAndDefaultValue(typeName, this.getDefaultValue());
        typeHasBeenSet = true;
    }
    
    public boolean isSecure() {
        return PropDefType.SECURE.equals(getType());
    }

    /**
     * Works only while no sheet is assigned, as on an instance from create(). Passing null then
     * leaves the sheet unassigned without error.
     */
    public void setPropSheetDef(PropSheetDef propSheetDef) {
        if (this.propSheetDef != null) {
            throw new UnsupportedOperationException
                ("Cannot set PropSheetDef when it has already been set.");
        }

        if (!Objects.equals(this.propSheetDef, propSheetDef)) {
            this.propSheetDef = propSheetDef;
            propSheetDef.setDirty(true);
        }
    }
    
    public PropSheetDef getAllowedPropSheetDef() {
        PropSheetDef allowedPropSheetDef = null;
        // Non-reference types return null even if a reference id is stored.
        if (PropDefType.PROP_SHEET_REF == getType()) {
            allowedPropSheetDef = PropSheetDefFactoryRegistry.getFactory().
                    getPropSheetDefForId(allowedPropSheetDefReference);
        }
        return allowedPropSheetDef;
    }
    
    public void setAllowedPropSheetDef(PropSheetDef allowedPropSheetDef) {
        // Non-reference types short-circuit here, so a null argument throws NullPointerException
        // only when the type is PROP_SHEET_REF.
        if (PropDefType.PROP_SHEET_REF == getType() && 
                !Objects.equals(allowedPropSheetDefReference, allowedPropSheetDef.getId())) {
            this.allowedPropSheetDefReference = allowedPropSheetDef.getId();
            this.propSheetDef.setDirty(true);
        }
    }

    public HttpPropInfo getHttpPropInfo() {
        // Creates the info on first access for HTTP types without marking the sheet dirty. Other
        // types return whatever is stored, which may be null.
        if (getType().isHttpBased() && this.httpPropInfo == null) {
            this.httpPropInfo = new HttpPropInfo(this);
        }
        return this.httpPropInfo;
    }

    @Override
    public int compareTo(PropDef other) {
        // Unlike PropDefNameComparator, this throws on a null name. "Alpha" and "alpha" compare
        // equal.
        return name.toLowerCase().compareTo(other.getName().toLowerCase());
    }

    private String decryptValue(String value) {
        return CryptStringUtil.decrypt(value);
    }

    /**
     * These raw accessors are for subclasses. They bypass decryption, dirty marking and type
     * locking.
     */
    protected String getDefaultValue0() {
        return this.defaultValue;
    }

    protected String getLongDefaultValue0() {
        return this.longDefaultValue;
    }

    protected String getDefaultLabel0() {
        return this.defaultLabel;
    }

    protected void setPattern0(String pattern) {
        this.pattern = pattern;
    }

    protected void setType0(PropDefType type) {
        this.type = type;
    }

    protected void setTypeName0(String typeName) {
        this.typeName = typeName;
    }
}
