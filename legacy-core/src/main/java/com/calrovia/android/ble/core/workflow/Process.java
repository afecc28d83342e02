/*
 * Marks a processor class with the Workflow it handles; RUNTIME retention keeps it readable
 * through reflection, while ProcessorFactory registers processors through its own map instead of
 * reading it.
 */
package com.calrovia.android.ble.core.workflow;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记处理器所对应的流程
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Process {
    Workflow value();
}
