package com.atlassian.atlasfit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to map a REST error (based on status code) to a RuntimeException.
 *
 * <p>This can be used as annotation on a Retrofit HTTP method and on annotations thereof. Mappings are also
 * collected from inside of a container annotation.
 *
 */
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(HttpStatusCodeMappings.class)
public @interface HttpStatusCodeMapping {

    /**
     * @return the REST status code to match in the {@link retrofit2.HttpException}.
     * @see java.net.HttpURLConnection#HTTP_BAD_REQUEST
     * @see java.net.HttpURLConnection#HTTP_UNAUTHORIZED
     * @see java.net.HttpURLConnection#HTTP_NOT_FOUND
     * @see java.net.HttpURLConnection#HTTP_BAD_GATEWAY
     * @see java.net.HttpURLConnection#HTTP_UNAVAILABLE
     */
    public int code();

    /**
     * @return the {@link RuntimeException} to map the {@link retrofit2.HttpException} to.
     */
    public Class<? extends RuntimeException> mapToException();

    /**
     * @return the message to use when mapping the {@link retrofit2.HttpException}. If not specified then a message derived from the response will be used.
     */
    public String message() default "";
}
