package com.torrotix.ds.web.wadl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is use for marking methods hidden. 
 * This is normally used to describe an unsupported part in public APIs.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Hidden {
    
    /**
     * Reason for being hidden
     */
    String value();
}
