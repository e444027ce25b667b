/*
 * Stand-in for ActiveAndroid's @Table: the name of the table a Model is stored in.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /**
     * ActiveAndroid's Table also has an id attribute; this stub has none.
     */
    String name();
}
