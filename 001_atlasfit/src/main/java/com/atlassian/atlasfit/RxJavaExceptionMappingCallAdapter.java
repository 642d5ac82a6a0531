/*
 * Wraps another RxJava 1 Retrofit call adapter so that call errors come out as the runtime
 * exceptions configured in a RetrofitErrorMappingContext. adapt lets the delegate build the
 * reactive type, turns it into an Observable, and applies the error handling chosen by the payload
 * type. It then converts back to the requested Observable, Single or Completable. Unsuccessful
 * responses whose status code has a mapping first become HttpException. Every error is then looked
 * up by status code, exact class and default, and the chosen exception class is built by
 * reflection with a message naming the service and request URL.
 */
package com.atlassian.atlasfit;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Objects;

import okhttp3.HttpUrl;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.adapter.rxjava.Result;

import rx.Completable;
import rx.Observable;
import rx.Single;

class RxJavaExceptionMappingCallAdapter implements CallAdapter<Object, Object> {

    private static final Logger log = LoggerFactory.getLogger(RxJavaExceptionMappingCallAdapter.class);

    private final Type payloadType;
    private final RxReturnType rxReturnType;
    private final RetrofitPayloadType retrofitPayloadType;
    private final CallAdapter<Object, Object> delegate;
    private final RetrofitErrorMappingContext errorMappingContext;

    RxJavaExceptionMappingCallAdapter(Type payloadType,
                                      RxReturnType rxReturnType,
                                      RetrofitPayloadType retrofitPayloadType,
                                      CallAdapter<?, ?> delegate,
                                      RetrofitErrorMappingContext errorMappingContext) {
        this.payloadType = Objects.requireNonNull(payloadType, "payloadType");
        this.rxReturnType = Objects.requireNonNull(rxReturnType, "rxReturnType");
        this.retrofitPayloadType = Objects.requireNonNull(retrofitPayloadType, "retrofitPayloadType");
        // cast actually unsafe but if we got here that means the wrapped adapter was capable to handle Object return type
        this.delegate = (CallAdapter<Object, Object>) Objects.requireNonNull(delegate, "delegate");
        this.errorMappingContext = Objects.requireNonNull(errorMappingContext, "errorMappingContext");
    }

    /**
     * Retrofit uses this type to pick the body converter, so it is the payload inside the Rx
     * wrapper, not the wrapper itself.
     */
    @Override
    public Type responseType() {
        return payloadType;
    }

    @Override
    public Object adapt(Call<Object> call) {
        // The delegate decides the concrete Rx type. Whatever it returns is normalised to an
        // Observable, so one pipeline serves all three.
        Object delegateAdaptResult = delegate.adapt(call);

        Class<?> resultType = delegateAdaptResult.getClass();
        Observable<?> observable;
        if (Observable.class.isAssignableFrom(resultType)) {
            observable = (Observable<?>) delegateAdaptResult;
        } else if (Single.class.isAssignableFrom(resultType)) {
            observable = ((Single<?>) delegateAdaptResult).toObservable();
        } else if (Completable.class.isAssignableFrom(resultType)) {
            // A Completable's Observable emits no items, only completion or an error, so only the
            // error paths below act on it.
            observable = ((Completable) delegateAdaptResult).toObservable();
        } else {
            throw new IllegalStateException(String.format("Unexpected delegate call adapter result type '%s'", resultType));
        }
        // The URL is read from the call's request here, once, and used in every mapped message for
        // this call.
        observable = handleResult(call.request().url(), observable);

        // toSingle signals an error unless exactly one item arrives, so the SINGLE case expects
        // the delegate to emit one value.
        switch (rxReturnType) {
            case SINGLE:
                return observable.toSingle();
            case COMPLETABLE:
                return observable.toCompletable();
            case OBSERVABLE:
                return observable;
            default:
                throw new IllegalArgumentException("Unexpected result type " + rxReturnType);
        }
    }

    /*
     * Maps errors of the call to the configured runtime exceptions. For Result payloads the error stays wrapped in the
     * Result; for Response and raw payloads it is emitted through onError.
     */
    private Observable handleResult(HttpUrl requestUrl, Observable<?> observable) {
        switch (retrofitPayloadType) {
            // A successful Result whose response has a mapped status code is rewritten as
            // Result.error(HttpException). The second step then maps every error Result, so
            // transport errors and status-code errors go through the same lookup.
            case RESULT:
                return observable.map(Result.class::cast)
                        .flatMap(result -> {
                            if (result.isError()) {
                                return Observable.just(result);
                            }
                            return replaceKnownStatusCodeWithHttpException(result.response())
                                    .map(response -> Result.response(response))
                                    .onErrorResumeNext(error -> Observable.just(Result.error(error)));
                        })
                        .flatMap(result -> {
                            if (result.isError()) {
                                Throwable mappedError = mapError(requestUrl, result.error());
                                return Observable.just(Result.error(mappedError));
                            }
                            return Observable.just(result);
                        });
            // Unmapped unsuccessful responses, for example a 500 with no 500 mapping, still arrive
            // as Response values. Mapped ones and upstream errors end in onError with the mapped
            // exception.
            case RESPONSE:
                return observable
                        .map(Response.class::cast)
                        .flatMap(response -> replaceKnownStatusCodeWithHttpException(response))
                        .onErrorResumeNext(error -> Observable.error(mapError(requestUrl, error)));
            // No status check is made here. Only errors that the delegate itself signals are
            // mapped.
            case RAW:
                return observable.onErrorResumeNext(error -> Observable.error(mapError(requestUrl, error)));
            default:
                throw new IllegalArgumentException("Unexpected payload type " + retrofitPayloadType);
        }
    }

    /**
     * Transform raw unsuccessful responses to errors if they can be mapped to RuntimeExceptions.
     */
    private Observable<Response<?>> replaceKnownStatusCodeWithHttpException(Response<?> response) {
        // Example: with a 404 mapping, a 404 response becomes an HttpException. A 404 without that
        // mapping, or any 2xx, passes through unchanged.
        if (!response.isSuccessful() && errorMappingContext.getStatusCodeMappings().containsKey(response.code())) {
            return Observable.error(new HttpException(response));
        }
        return Observable.just(response);
    }

    /**
     * The lookup order is status code first (only for HttpException), then the error's exact
     * class, so a subclass of a mapped class is not matched, then the default. With no match the
     * original error is returned. Example: an HttpException with code 503, no 503 mapping and a
     * mapping for HttpException.class takes the class mapping.
     */
    private Throwable mapError(HttpUrl requestUrl, Throwable error) {
        RetrofitErrorMappingContext.MappingTarget target = null;
        if (error instanceof HttpException) {
            HttpException httpException = (HttpException) error;
            target = errorMappingContext.getStatusCodeMappings().get(httpException.code());
        }
        if (target == null) {
            target = errorMappingContext.getErrorMappings().get(error.getClass());
        }
        if (target == null) {
            target = errorMappingContext.getDefaultMapping().orElse(null);
        }
        if (target == null) {
            // no mapping available
            return error;
        }
        return mapError(requestUrl, error, target);
    }

    private <T extends Throwable> Throwable mapError(HttpUrl requestUrl, T error, RetrofitErrorMappingContext.MappingTarget target) {
        Class<? extends RuntimeException> targetClass = target.getExceptionClass();
        // The configured message replaces only the description, not the prefix, and then the error
        // body is left unread. Example: name "jira" and a timeout give
        // "HTTP request to jira [<url>] failed: Socket timeout". Without a name the text is
        // "to [<url>]".
        String errorDescription = target.getMessage().orElseGet(() -> errorMessage(error));
        String errorMessage = String.format("HTTP request to %s[%s] failed: %s",
                errorMappingContext.getServiceName().map(name -> name + " ").orElse(""), requestUrl, errorDescription);

        // If no constructor fits, the original error is logged and passed on instead of a new one.
        try {
            return instantiateTargetErrorClass(targetClass, error, errorMessage);
        } catch (IllegalArgumentException e) {
            log.error("Failed to map error '{}'", error, e);
            return error;
        }
    }

    /**
     * The three IOException subclasses must be tested before IOException itself, or every network
     * error would read "I/O error". Any other error gives its class name, for example
     * "java.lang.IllegalStateException".
     */
    private String errorMessage(Throwable error) {
        if (error instanceof HttpException) {
            HttpException httpException = (HttpException) error;
            Response<?> response = httpException.response();
            return Responses.errorMessage(response.raw(), response.errorBody());
        } else if (error instanceof SocketTimeoutException) {
            return "Socket timeout";
        } else if (error instanceof UnknownHostException) {
            return "Unknown host";
        } else if (error instanceof ConnectException) {
            return "Connection error";
        } else if (error instanceof IOException) {
            return "I/O error";
        } else {
            return error.getClass().getTypeName();
        }
    }

    /**
     * Try to instantiate the target class with {@link Throwable} or {@link String} parameters according to search
     * patterns for appropriate constructors.
     *
     * @throws IllegalArgumentException if the exception could not be instantiated
     */
    private <C, T extends Throwable> C instantiateTargetErrorClass(Class<C> targetErrorClass, T error, String message) {
        // order of constructors is expected to prefer original error before the message
        C instance = tryInstantiateClass(targetErrorClass, error, message);
        // Each step runs only if the previous one found no usable constructor. Example: a target
        // with only a (String) constructor fails the three patterns that take the error and is
        // built by the fourth, so it carries the message but not the cause.
        if (instance == null) {
            instance = tryInstantiateClass(targetErrorClass, message, error);
        }
        if (instance == null) {
            instance = tryInstantiateClass(targetErrorClass, error);
        }
        if (instance == null) {
            instance = tryInstantiateClass(targetErrorClass, message);
        }
        if (instance == null) {
            instance = tryInstantiateClass(targetErrorClass);
        }
        if (instance == null) {
            throw new IllegalArgumentException(String.format("Target class '%s' doesn't have matching constructors for any combination of error class '%s' and '%s' message",
                    targetErrorClass, error, String.class));
        }
        return instance;
    }

    /**
     * ConstructorUtils picks an accessible constructor whose parameters accept the argument types.
     * A constructor that throws is treated like a missing one, so the caller tries its next
     * pattern, and the failure is logged only at trace level.
     */
    private <T> @Nullable T tryInstantiateClass(Class<T> cls, Object...args) {
        try {
            return ConstructorUtils.invokeConstructor(cls, args);
        } catch (SecurityException|NoSuchMethodException|IllegalAccessException|InvocationTargetException|InstantiationException e) {
            log.trace("Failed to instantiate class '{}' with arguments: {}", cls, args, e);
            return null;
        }
    }

    /**
     * An RxJava return type this call adapter handles.
     */
    public enum RxReturnType {
        OBSERVABLE,
        SINGLE,
        COMPLETABLE
    }

    /**
     * A Retrofit payload type this call adapter handles.
     */
    public enum RetrofitPayloadType {
        /**
         * RESULT keeps errors inside the emitted Result, RESPONSE checks status codes before
         * mapping errors, and RAW maps only errors that are already signalled.
         */
        RESULT,
        RESPONSE,
        RAW
    }
}
