package com.pelvanix.model.schema;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that belongs to the core domain of the model (e.g. a mapper from vendor objects to
 * canonical entities), so that tools reading the model by reflection can find it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CoreDomainClass {
}
