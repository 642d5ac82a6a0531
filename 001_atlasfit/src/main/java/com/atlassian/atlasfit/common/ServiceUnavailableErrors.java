/*
 * Bundles a ready-made set of mappings that turn connection-level IO failures and overload or
 * timeout HTTP statuses into ServiceUnavailableException. The mappings are carried on an
 * annotation type with runtime retention. It may be placed on methods or on other annotation
 * types, so reflection can read the grouped mappings from either.
 */
package com.atlassian.atlasfit.common;

import static java.net.HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
import static java.net.HttpURLConnection.HTTP_UNAVAILABLE;

import com.atlassian.atlasfit.HttpExceptionMapping;
import com.atlassian.atlasfit.HttpExceptionMappings;
import com.atlassian.atlasfit.HttpStatusCodeMapping;
import com.atlassian.atlasfit.HttpStatusCodeMappings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * <b>ServiceUnavailableErrors</b> contains set of common IO exception and HTTP status code mappings
 */
@HttpExceptionMappings({
        // Each entry maps one network exception class to ServiceUnavailableException with its own
        // message. Error classes must stay distinct, or the factory's duplicate check rejects the
        // set.
        @HttpExceptionMapping(
                error = SocketTimeoutException.class,
                mapToException = ServiceUnavailableException.class,
                message = "Socket timeout"
        ),
        @HttpExceptionMapping(
                error = UnknownHostException.class,
                mapToException = ServiceUnavailableException.class,
                message = "Unknown host"
        ),
        @HttpExceptionMapping(
                error = ConnectException.class,
                mapToException = ServiceUnavailableException.class,
                message = "Connection error"
        )
})
@HttpStatusCodeMappings({
        // 429 Too Many Requests, 503 and 504 all map to ServiceUnavailableException without a
        // message. The codes must stay distinct and outside 200–299 to pass the factory's checks.
        @HttpStatusCodeMapping(code = 429, mapToException = ServiceUnavailableException.class),
        @HttpStatusCodeMapping(code = HTTP_UNAVAILABLE, mapToException = ServiceUnavailableException.class),
        @HttpStatusCodeMapping(code = HTTP_GATEWAY_TIMEOUT, mapToException = ServiceUnavailableException.class)
})
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceUnavailableErrors {
}
