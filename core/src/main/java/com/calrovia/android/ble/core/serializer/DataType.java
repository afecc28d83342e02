/*
 * Runtime-readable int type code for fields and classes. It is 0 when no value is given.
 */
package com.calrovia.android.ble.core.serializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DataType {
    int value() default 0;
}
