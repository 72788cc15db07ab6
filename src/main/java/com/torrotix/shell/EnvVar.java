package com.torrotix.shell;

import java.util.Comparator;

/**
 * An environment variable: a name, a value and whether the value is secret. Equality and hash
 * code use the name only, so a set holds one variable per name. A secure variable prints its value
 * masked.
 */
public class EnvVar {

    private static final String SECURE_VALUE = "*****";

    /**
     * Orders variables by name ignoring case, for the environments of Windows and VMS.
     */
    public static final Comparator<EnvVar> CASE_INSENSITIVE_ORDER = new Comparator<EnvVar>() {
        @Override
        public int compare(EnvVar a, EnvVar b) {
            return String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
        }
    };

    private String name;
    private String value;
    private boolean secure;

    public EnvVar(String name, String value) {
        this(name, value, false);
    }

    public EnvVar(String name, String value, boolean secure) {
        super();
        setName(name);
        this.value = value;
        this.secure = secure;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Environment variable name is null");
        }
        this.name = name;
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

    /**
     * @return the value, masked when secure.
     */
    public String getDisplayValue() {
        return secure ? SECURE_VALUE : value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EnvVar)) {
            return false;
        }
        return name.equals(((EnvVar) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + "=" + getDisplayValue();
    }
}
