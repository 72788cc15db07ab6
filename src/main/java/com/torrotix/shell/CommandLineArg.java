/*
 * Wraps one command-line value along with a flag saying whether it should be hidden when shown.
 * getValue always returns the real value, while getDisplayValue and toString return maskedValue in
 * its place once the flag is set, so printing the argument does not expose it.
 */
package com.torrotix.shell;

public class CommandLineArg {
    
    /**
     * Subclasses use this directly as their mask, so it does not follow a custom value set through
     * setMaskedValue.
     */
    protected static final String SECURE_VALUE = "*****";

    private String value;

    private boolean secure = false;

    /**
     * The value shown in toString() when the argument is secure
     */
    private String maskedValue = SECURE_VALUE;


    protected CommandLineArg() {
        // nothing
    }
    
    public CommandLineArg(String value) {
        this();
        setValue(value);
    }
    
    public CommandLineArg(String value, boolean secure) {
        this();
        setValue(value);
        setSecure(secure);
    }

    /**
     * Giving a mask always makes the argument secure, so the mask is what toString shows.
     */
    public CommandLineArg(String value, String maskedValue) {
        this();
        setValue(value);
        setSecure(true);
        setMaskedValue(maskedValue);
    }


    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSecure() {
        return secure;
    }

    
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setMaskedValue(String maskedValue) {
        this.maskedValue = maskedValue;
    }

    /**
     * A secure argument with value "pw" shows "*****", or the custom mask if one was set; any
     * other argument shows its real value.
     */
    public String getDisplayValue() {
        if (isSecure()) {
            return maskedValue;
        }
        else {
            return value;
        }
    }

    public String toString() {
        return getDisplayValue();
    }


}
