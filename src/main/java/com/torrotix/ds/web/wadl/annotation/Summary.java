package com.torrotix.ds.web.wadl.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Short summary of a REST resource class or method, copied into the summary element of the generated
 * WADL documentation.
 */
@Documented
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Summary {
    
    /**
     * The summary text
     */
    String value();
}
