package com.atlassian.atlasfit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to bundle all the repeating {@link HttpExceptionMapping} annotations to the single
 * method.
 */
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpExceptionMappings {
    // Collection reads this element reflectively through value(), so it must keep that name.
    public HttpExceptionMapping[] value();
}
