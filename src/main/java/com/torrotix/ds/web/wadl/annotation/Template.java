package com.torrotix.ds.web.wadl.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a public static field (a JSONObject, JSONArray or String) of the resource class that
 * describes the JSON body the method expects. The field is embedded in the template element of the
 * generated WADL documentation.
 */
@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Template {
    
    /**
     * Name of the public static field holding the template
     */
    String value();
}
