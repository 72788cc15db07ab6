package com.torrotix.commons.util.unix;

import java.io.IOException;

/**
 * Represents a parse exception relating to reading file modes.
 */
public class ModeParseException extends IOException {


	/**
	 * A fixed value keeps serialized instances compatible as long as the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
     * {@code ModeParseException} constructor.
     */
    public ModeParseException() {
    }
    
    /**
     * {@code ModeParseException} constructor.
     * 
     * @param message the detail message
     */
    public ModeParseException(String message) {
        super(message);
    }
    
    /**
     * {@code ModeParseException} constructor.
     * 
     * @param message the detail message
     * @param cause the cause
     */
    public ModeParseException(String message, Throwable cause) {
        super(message);
        // The cause is attached after construction, and getCause returns it.
        initCause(cause);
    }
    
}
