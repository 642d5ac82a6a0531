package com.atlassian.atlasfit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to bundle all the repeating {@link HttpStatusCodeMapping} annotations to the single
 * method.
 */
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpStatusCodeMappings {
    // Collection reads this element reflectively through value(), so it must keep that name.
    public HttpStatusCodeMapping[] value();
}
