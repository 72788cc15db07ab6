/*
 * Unchecked exception for marshalling failures, thrown bare or wrapping a cause; being a
 * RuntimeException, methods that throw it need not declare it.
 */
package com.torrotix.commons.xml.marshall;

/**
 * Thrown by the marshalling engine for a runtime marshalling failure.
 * <br><br>
 */
public class MarshallingRuntimeException extends RuntimeException {
    /**
     * Version id for serialization
     */
    private static final long serialVersionUID = 911163388306431791L;


    /**
     * Constructor.
     */
    public MarshallingRuntimeException() {
    }
    
    
    /**
     * Constructor.
     */
    public MarshallingRuntimeException(Throwable cause) {
        super(cause);
    }
}
