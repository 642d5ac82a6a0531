/*
 * Builds a Retrofit call adapter that maps IO failures and HTTP error statuses to configured
 * exception types for RxJava 1 Observable, Single and Completable return types. For each service
 * method, get reads the method's annotations, checks them with collect and
 * ensureClassIsInstantiableByAdapter, and feeds them into a RetrofitErrorMappingContext builder.
 * It then obtains the next adapter Retrofit would have used and wraps it in a
 * RxJavaExceptionMappingCallAdapter. Methods with a non-Rx return type or no mapping annotations
 * get null, so Retrofit falls through to later factories.
 */
package com.atlassian.atlasfit;

import static com.atlassian.atlasfit.RetrofitAnnotationUtils.collectRepeatableAnnotation;
import static com.atlassian.atlasfit.RetrofitAnnotationUtils.findSingleAnnotation;
import static java.net.HttpURLConnection.HTTP_MULT_CHOICE;
import static java.net.HttpURLConnection.HTTP_OK;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

import com.atlassian.atlasfit.RxJavaExceptionMappingCallAdapter.RetrofitPayloadType;
import com.atlassian.atlasfit.RxJavaExceptionMappingCallAdapter.RxReturnType;

import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.Result;

import rx.Completable;
import rx.Observable;
import rx.Single;

/**
 * Retrofit Call adapter based on plain HTTP status code and exceptions thrown during IO operations, that creates {@link Observable},
 * {@link Single}, or {@link Completable} from a {@link retrofit2.Call}, decorating underlying plain Retrofit {@link retrofit2.Call}
 */
public class RxJavaHttpExceptionMappingCallAdapterFactory extends CallAdapter.Factory {

    /**
     * Instances come only from create(), which registers with Retrofit as a call adapter factory.
     */
    private RxJavaHttpExceptionMappingCallAdapterFactory() {
    }

    public static RxJavaHttpExceptionMappingCallAdapterFactory create() {
        return new RxJavaHttpExceptionMappingCallAdapterFactory();
    }

    @Override
    public @Nullable CallAdapter<?, ?> get(final Type returnType, final Annotation[] annotations, final Retrofit retrofit) {
        // Only the raw Rx type decides whether this factory applies; for example, Single<Foo> and
        // Single<Response<Foo>> both pass this check.
        final Class<?> rawType = getRawType(returnType);
        final RxReturnType rxReturnType;
        if (rawType == Observable.class) {
            rxReturnType = RxReturnType.OBSERVABLE;
        } else if (rawType == Single.class) {
            rxReturnType = RxReturnType.SINGLE;
        } else if (rawType == Completable.class) {
            rxReturnType = RxReturnType.COMPLETABLE;
        } else {
            return null;
        }

        final Optional<ServiceName> serviceName = findSingleAnnotation(annotations, ServiceName.class);
        final Optional<HttpDefaultMapping> defaultMapping = findSingleAnnotation(annotations, HttpDefaultMapping.class);
        // A default mapping covers IO failures, so its target must accept an IOException and/or a
        // message.
        defaultMapping.ifPresent(mapping -> ensureClassIsInstantiableByAdapter(mapping.mapToException(), IOException.class));

        // Error mappings are unique per source exception class, and each target class must accept
        // that source exception type.
        final List<HttpExceptionMapping> errorMappings = collect(annotations, HttpExceptionMapping.class, HttpExceptionMapping::error,
            mapping -> ensureClassIsInstantiableByAdapter(mapping.mapToException(), mapping.error()));

        // Status code mappings are unique per code, and each target must accept an HttpException
        // and/or a message.
        final List<HttpStatusCodeMapping> statusCodeMappings = collect(annotations, HttpStatusCodeMapping.class, HttpStatusCodeMapping::code, mapping -> {
            ensureClassIsInstantiableByAdapter(mapping.mapToException(), HttpException.class);
            // Success codes would never reach an error mapping: 204 is rejected here, while 300
            // and 429 pass.
            if (HTTP_OK <= mapping.code() && mapping.code() < HTTP_MULT_CHOICE) {
                throw new IllegalArgumentException(String.format("Invalid HTTP status code mapping for successful code [200;300): '%s'", mapping));
            }
        });

        // With no mappings there is nothing to decorate. A service name alone fails loudly because
        // it could never take effect.
        if (statusCodeMappings.isEmpty() && errorMappings.isEmpty() && !defaultMapping.isPresent()) {
            if (serviceName.isPresent()) {
                throw new IllegalStateException("Service name defined but no error or status code mappings configured");
            }
            // no metadata found, don't make a decorator
            return null;
        }

        final RetrofitErrorMappingContext.Builder errorMappingContextBuilder = RetrofitErrorMappingContext.builder();
        serviceName.ifPresent(service -> errorMappingContextBuilder.withServiceName(service.value()));
        defaultMapping.ifPresent(mapping -> errorMappingContextBuilder.withDefaultMapping(mapping.mapToException(), mapping.message()));
        errorMappings.forEach(mapping -> errorMappingContextBuilder.withErrorMapping(mapping.error(), mapping.mapToException(), mapping.message()));
        statusCodeMappings.forEach(mapping -> errorMappingContextBuilder.withStatusCodeMappings(mapping.code(), mapping.mapToException(), mapping.message()));

        final RetrofitErrorMappingContext errorMappingContext = errorMappingContextBuilder.build();

        // Retrofit resolves the delegate from the factories after this one, so this adapter wraps
        // it and does not call itself again.
        final CallAdapter<?, ?> nextAdapter = retrofit.nextCallAdapter(this, returnType, annotations);
        // Completable needs no payload type, so Void with RAW payload is used and the
        // type-parameter checks below are skipped.
        if (rxReturnType == RxReturnType.COMPLETABLE) {
            // Completable ignores the response
            return new RxJavaExceptionMappingCallAdapter(Void.class, rxReturnType, RetrofitPayloadType.RAW, nextAdapter, errorMappingContext);
        }

        // A raw Observable or Single has no element type to inspect, so it is rejected at adapter
        // creation rather than at call time.
        if (!(returnType instanceof ParameterizedType)) {
            final String name;
            if (rxReturnType == RxReturnType.SINGLE) {
                name = "Single";
            } else {
                name = "Observable";
            }
            throw new IllegalStateException(name + " return type must be parameterized " + "as " + name + "<Foo> or " + name + "<? extends Foo>");
        }

        // The upper bound turns Observable<? extends Foo> into Foo before the raw payload class is
        // examined.
        final Type observableType = getParameterUpperBound(0, (ParameterizedType) returnType);
        final Class<?> rawObservableType = getRawType(observableType);
        final RetrofitPayloadType retrofitPayloadType;
        // Result and Response payloads are flagged so the adapter can tell wrapped responses apart
        // from plain bodies; any other element type counts as RAW.
        if (rawObservableType == Result.class) {
            retrofitPayloadType = RetrofitPayloadType.RESULT;
        } else if (rawObservableType == Response.class) {
            retrofitPayloadType = RetrofitPayloadType.RESPONSE;
        } else {
            retrofitPayloadType = RetrofitPayloadType.RAW;
        }

        // The delegate's response type is reused, so body conversion stays whatever the next
        // adapter resolved.
        final Type responseType = nextAdapter.responseType();
        return new RxJavaExceptionMappingCallAdapter(responseType, rxReturnType, retrofitPayloadType, nextAdapter, errorMappingContext);
    }

    private <T extends Annotation> List<T> collect(final Annotation[] annotations, final Class<T> annotationClass, final Function<T, ?> compareBy, final Consumer<T> validate) {
        final List<T> mappingAnnotations = collectRepeatableAnnotation(annotations, annotationClass);

        final long distinctMappingsCount = mappingAnnotations.stream().map(compareBy).distinct().count();
        if (mappingAnnotations.size() != distinctMappingsCount) {
            throw new IllegalStateException(mappingAnnotations.stream().map(Annotation::toString).collect(Collectors.joining(", ", "Duplicate mappings found: ", "")));
        }
        mappingAnnotations.forEach(validate);

        return mappingAnnotations;
    }

    /**
     * Throws unless targetClass has a public constructor in at least one of these shapes:
     * (argument, String), (String, argument), (argument), (String) or no arguments. Parameters may
     * be supertypes, so a constructor taking IOException also satisfies a SocketTimeoutException
     * argument.
     */
    private void ensureClassIsInstantiableByAdapter(final Class<?> targetClass, final Class<?> argumentClass) {
        if (ConstructorUtils.getMatchingAccessibleConstructor(targetClass, argumentClass, String.class) == null
                && ConstructorUtils.getMatchingAccessibleConstructor(targetClass, String.class, argumentClass) == null
                && ConstructorUtils.getMatchingAccessibleConstructor(targetClass, argumentClass) == null
                && ConstructorUtils.getMatchingAccessibleConstructor(targetClass, String.class) == null
                && ConstructorUtils.getMatchingAccessibleConstructor(targetClass) == null) {
            throw new IllegalArgumentException(
                String.format("Target class '%s' doesn't have matching constructors for any combination of class '%s' and '%s' message", targetClass, argumentClass, String.class)
            );
        }
    }
}
