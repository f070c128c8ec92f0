/*
 * Stand-in for the annotation com.sun.istack.internal.NotNull that JDK 8 carried inside it: JDK 17
 * lacks it and no registry serves that package. Like the original, it only documents that a
 * parameter must not be null; nothing checks it.
 */
package com.sun.istack.internal;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NotNull {
}
