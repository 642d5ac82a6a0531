package com.atlassian.atlasfit.common;

/**
 * Thrown when a service cannot be reached or answers that it is temporarily unavailable.
 *
 * @see ServiceUnavailableErrors
 */
public class ServiceUnavailableException extends RuntimeException {
    public ServiceUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
