/*
 * Runtime annotation read by DbFieldMapper to choose each field's column name and whether writes
 * skip the field.
 */
package com.jalvatia.report;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbColumn {
    String name() default "";

    boolean primaryKey() default false;
}
