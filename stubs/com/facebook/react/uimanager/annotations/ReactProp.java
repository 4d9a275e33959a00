// React Native 宿主程序的替身：标记视图属性的 setter
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Omits customType, which React Native's ReactProp declares.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
    String name();

    float defaultFloat() default 0f;

    int defaultInt() default 0;

    boolean defaultBoolean() default false;

    double defaultDouble() default 0.0;
}
