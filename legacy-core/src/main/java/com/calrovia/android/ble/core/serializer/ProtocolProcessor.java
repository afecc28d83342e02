/*
 * Marks a class with one ProtocolType, kept at runtime so reflection can read it while the app
 * runs.
 */
package com.calrovia.android.ble.core.serializer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProtocolProcessor {
    ProtocolType value();
}
