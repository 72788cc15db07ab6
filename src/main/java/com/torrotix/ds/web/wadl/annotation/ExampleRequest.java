package com.torrotix.ds.web.wadl.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Example request body of a REST method, copied into the example element of the generated WADL
 * documentation.
 */
@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ExampleRequest {
    
    /**
     * The example request text
     */
    String value();
}
