package com.torrotix.air.plugin.server.ext;

/**
 * UI metadata holder class for a property of a property group.
 * 
 */
public class PropertyGroupPropertyUI {
    private PropertyGroupPropertyUIType type;
    private String label;
    private String description;
    /**
     * Empty rather than null unless the six-argument constructor is given null.
     */
    private String placeholder = "";
    private String defaultValue;
    private boolean hidden;

    /**
     * Creates with default placeholder value (empty String) and provided default value.
     * 
     * @param hidden whether or not this property is hidden in UIs
     */
    public PropertyGroupPropertyUI(PropertyGroupPropertyUIType type, String label, String description, 
            String defaultValue, boolean hidden) {
        this.type = type;
        this.label = label;
        this.description = description;
        this.defaultValue = defaultValue;
        this.hidden = hidden;
    }

    /**
     * Creates with provided placeholder value and provided default value.
     * 
     * @param hidden whether or not this property is hidden in UIs
     */
    public PropertyGroupPropertyUI(PropertyGroupPropertyUIType type, String label, String description, 
            String placeholder, String defaultValue, boolean hidden) {
        this.type = type;
        this.label = label;
        this.description = description;
        this.placeholder = placeholder;
        this.defaultValue = defaultValue;
        this.hidden = hidden;
    }

    public PropertyGroupPropertyUIType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getPlaceholder() {
        return placeholder;
    }
    
    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isHidden() {
        return hidden;
    }
    
    /**
     * Only the UI type is compared; label, description, placeholder, default and hidden may all
     * differ. A null argument counts as equal.
     */
    public boolean apiEquals(PropertyGroupPropertyUI that) {
        boolean result = true;
        if (that != null) {
            result = type == that.type; }
        
        return result;
    }
}
