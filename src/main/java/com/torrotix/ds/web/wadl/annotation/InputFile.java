package com.torrotix.ds.web.wadl.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is use to describe file upload parameter for REST API
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InputFile {

    /** The name of the file */
    String filename();
    
    /** Description of the file */
    String description();
}
