/*
 * Declares an annotation that holds one string value, applies to types only, appears in generated
 * docs and can be read by reflection at run time.
 */
package de.lanritro;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Copyright notice of a class.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Copyright {
    String value();
}
