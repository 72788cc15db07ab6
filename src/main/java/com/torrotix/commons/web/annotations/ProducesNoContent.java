/*
 * Marks a resource method whose successful response has no entity (204 No Content), so that no
 * media type is declared for it.
 */
package com.torrotix.commons.web.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface ProducesNoContent {
}
