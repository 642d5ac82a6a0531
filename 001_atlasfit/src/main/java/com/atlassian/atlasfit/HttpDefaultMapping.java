package com.atlassian.atlasfit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If this annotation is found without {@link HttpExceptionMapping} or {@link HttpStatusCodeMapping} matching the normal
 * processing error, it will be used to build the exception.
 *
 * See {@link HttpExceptionMapping}.
 *
 */
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpDefaultMapping {

    /**
     * @return the {@link RuntimeException} to map the normal {@link Throwable} to.
     */
    public abstract Class<? extends RuntimeException> mapToException();

    /**
     * @return the message to use when mapping a normal {@link Throwable} to an exception. If not specified then a description of the original error will be used.
     */
    public String message() default "";
}
