/*
 * Builds one argument from several pieces, where each piece can be hidden on its own. When the
 * array constructors are used, getValue joins every piece into the real value, and getDisplayValue
 * joins them with the mask in place of each secure piece. When a single-string constructor is
 * used, valueArray stays null and both methods fall back to the parent class's behavior.
 */
package com.torrotix.shell;

/**
 * This is a CommandLineArg which is composed of several pieces.
 */
public class CompositeCommandLineArg extends CommandLineArg {

    /**
     * When set, this takes the place of the parent's single value in both getValue and
     * getDisplayValue.
     */
    private String[] valueArray;

    /**
     * Parallel to valueArray, so index i tells whether piece i is hidden.
     */
    private boolean[] secureArray;


    public CompositeCommandLineArg(String value) {
        super(value);
    }

    public CompositeCommandLineArg(String value, boolean secure) {
        super(value, secure);
    }

    public CompositeCommandLineArg(String[] valueArray) {
        super();
        this.valueArray = valueArray;
    }

    /**
     * Both arrays must be the same length, because getDisplayValue reads secureArray[i] for each
     * piece.
     */
    public CompositeCommandLineArg(String[] valueArray, boolean[] secureArray) {
        super();

        if (valueArray.length != secureArray.length) {
            throw new IllegalArgumentException(
                    "Composite value length must match secure identifier length");
        }

        this.valueArray = valueArray;
        this.secureArray = secureArray;
    }

    public String getValue() {
        StringBuffer sb = new StringBuffer("");

        if (valueArray != null) {
            for (int i = 0; i < valueArray.length; i++) {
                sb.append(valueArray[i]);
            }
        }
        else {
            sb.append(super.getValue());
        }

        return sb.toString();
    }

    /**
     * Pieces {"--password=", "pw"} with secure flags {false, true} display as "--password=*****",
     * while getValue returns "--password=pw".
     */
    public String getDisplayValue() {
        StringBuffer sb = new StringBuffer("");

        if (valueArray != null) {
            for (int i = 0; i < valueArray.length; i++) {
                // without a secure array no piece is secure
                if (secureArray != null && secureArray[i]) {
                    sb.append(CommandLineArg.SECURE_VALUE);
                }
                else {
                    sb.append(valueArray[i]);
                }
            }
        }
        else {
            sb.append(super.getDisplayValue());
        }

        return sb.toString();
    }

}
