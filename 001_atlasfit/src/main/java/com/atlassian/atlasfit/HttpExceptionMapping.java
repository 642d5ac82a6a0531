package com.atlassian.atlasfit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to map a "normal" {@link Throwable} (as returned from a Retrofit call) to a RuntimeException.
 *
 * <p>This can be used as annotation on a Retrofit HTTP method and on annotations thereof. Mappings are also
 * collected from inside of a container annotation.
 */
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(HttpExceptionMappings.class)
public @interface HttpExceptionMapping {

    /**
     * @return the type of the {@link Throwable} to map to a {@link RuntimeException}.
     */
    public Class<? extends Throwable> error();

    /**
     * @return the {@link RuntimeException} to map the normal {@link Throwable} to.
     */
    public Class<? extends RuntimeException> mapToException();

    /**
     * @return the message to use when mapping a normal {@link Throwable} to an exception. If not specified then a description of the original error will be used.
     */
    public String message() default "";
}
