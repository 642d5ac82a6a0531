/*
 * Holds, for one Retrofit service instance, how failed calls are turned into runtime exceptions.
 * It keeps an optional service name for messages, an optional fallback target, targets keyed by
 * error class and targets keyed by HTTP status code. A Builder gathers these and rejects a second
 * mapping for the same error class or status code. build copies both maps, so later builder calls
 * do not alter a context that is already built. Each target pairs an exception class with an
 * optional message.
 */
package com.atlassian.atlasfit;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Context with error mapping configuration for an instance of a Retrofit service.
 */
class RetrofitErrorMappingContext {

    private final Optional<String> serviceName;
    private final Optional<MappingTarget> defaultMapping;
    private final Map<Class<? extends Throwable>, MappingTarget> errorMappings;
    private final Map<Integer, MappingTarget> statusCodeMappings;

    private RetrofitErrorMappingContext(Builder builder) {
        // The null checks only guard the builder fields. These start as empty Optionals and empty
        // maps, so an unused builder still builds.
        this.serviceName = Objects.requireNonNull(builder.serviceName, "builder.serviceName");
        this.defaultMapping = Objects.requireNonNull(builder.defaultMapping, "builder.defaultMapping");
        this.errorMappings = new HashMap<>(Objects.requireNonNull(builder.errorMappings, "builder.errorMappings"));
        this.statusCodeMappings = new HashMap<>(Objects.requireNonNull(builder.statusCodeMappings, "builder.statusCodeMappings"));
    }

    Optional<String> getServiceName() {
        return serviceName;
    }

    Optional<MappingTarget> getDefaultMapping() {
        return defaultMapping;
    }

    Map<Class<? extends Throwable>, MappingTarget> getErrorMappings() {
        return errorMappings;
    }

    Map<Integer, MappingTarget> getStatusCodeMappings() {
        return statusCodeMappings;
    }

    static Builder builder() {
        return new Builder();
    }

    static final class Builder {
        private Optional<String> serviceName = Optional.empty();
        private Optional<MappingTarget> defaultMapping = Optional.empty();
        private Map<Class<? extends Throwable>, MappingTarget> errorMappings = new HashMap<>();
        private Map<Integer, MappingTarget> statusCodeMappings = new HashMap<>();

        private Builder() {}

        Builder withServiceName(String serviceName) {
            // A null name throws NullPointerException here, at configuration time, instead of
            // later when a message is formatted.
            this.serviceName = Optional.of(Objects.requireNonNull(serviceName, "serviceName"));
            return this;
        }

        /**
         * A second call replaces the earlier default without complaint, unlike the keyed mappings
         * below.
         */
        Builder withDefaultMapping(Class<? extends RuntimeException> targetClass, @Nullable String message) {
            this.defaultMapping = Optional.of(new MappingTarget(targetClass, message));
            return this;
        }

        /**
         * Keys are exact classes, so a subclass of errorClass counts as a separate key. Mapping
         * the same class twice throws IllegalStateException.
         */
        Builder withErrorMapping(Class<? extends Throwable> errorClass, Class<? extends RuntimeException> targetClass, @Nullable String message) {
            Objects.requireNonNull(errorClass, "errorClass");

            MappingTarget oldValue = errorMappings.put(errorClass, new MappingTarget(targetClass, message));
            if (oldValue != null) {
                throw new IllegalStateException("Duplicate mapping for error " + errorClass);
            }
            return this;
        }

        /**
         * Codes are not range-checked. Mapping 404 twice throws IllegalStateException.
         */
        Builder withStatusCodeMappings(int statusCode, Class<? extends RuntimeException> targetClass, @Nullable String message) {
            MappingTarget oldValue = statusCodeMappings.put(statusCode, new MappingTarget(targetClass, message));
            if (oldValue != null) {
                throw new IllegalStateException("Duplicate mapping for code " + statusCode);
            }
            return this;
        }

        RetrofitErrorMappingContext build() {
            return new RetrofitErrorMappingContext(this);
        }
    }

    /**
     * Target mapping from source error to the destination runtime error.
     */
    static class MappingTarget {
        private final Class<? extends RuntimeException> exceptionClass;
        private final Optional<String> message;

        private MappingTarget(Class<? extends RuntimeException> exceptionClass, @Nullable String message) {
            this.exceptionClass = Objects.requireNonNull(exceptionClass, "exceptionClass");
            // Trimming to null turns an empty or blank message, such as the annotations' default
            // "", into an empty Optional, so the caller derives a description instead. For
            // example, "  Not found " is stored as "Not found".
            this.message = Optional.ofNullable(StringUtils.trimToNull(message));
        }

        Class<? extends RuntimeException> getExceptionClass() {
            return exceptionClass;
        }

        Optional<String> getMessage() {
            return message;
        }
    }
}
