/*
 * Exercises the call adapter factory's lookup step on its own: each test reflects on a method of
 * the nested TestApi interface and passes its generic return type and declared annotations to
 * factory.get, together with a Retrofit instance. It then checks the adapter returned or the
 * exception thrown. setUp builds a fresh factory and a Retrofit whose adapter chain lists that
 * factory ahead of the stock RxJava factory, and every test except one uses that instance. No call
 * is ever executed, so the mocked call factory is never stubbed. The expected outcomes cover
 * supported Rx return types, methods the factory declines, and conflicting or unusable mapping
 * annotations.
 */
package com.atlassian.atlasfit;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.net.ConnectException;

import okhttp3.Call;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.GET;

import rx.Completable;
import rx.Observable;
import rx.Single;

@ExtendWith(MockitoExtension.class)
class RxJavaHttpExceptionMappingCallAdapterFactoryTest {

    /**
     * Never stubbed: these tests only ask for adapters and never run a call, so the mock just
     * gives the builder a call factory that does nothing.
     */
    @Mock
    private Call.Factory callFactory;

    private Retrofit retrofit;
    /**
     * Recreated before each test so no state carries over; testNoRxJavaFactoryInConfiguration also
     * reuses this same instance in a second Retrofit.
     */
    private RxJavaHttpExceptionMappingCallAdapterFactory factory;

    @BeforeEach
    void setUp() {
        factory = RxJavaHttpExceptionMappingCallAdapterFactory.create();
        // Order matters because Retrofit consults adapter factories in the order they were added,
        // so the mapping factory sees each method first and the RxJava factory sits after it in
        // the chain.
        retrofit = new Retrofit.Builder()
                .baseUrl("http://example.com")
                .callFactory(callFactory)
                .addCallAdapterFactory(factory)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    @Test
    void testObservableMethod() throws NoSuchMethodException {
        Method observableMethod = TestApi.class.getMethod("observableString");

        CallAdapter<?, ?> callAdapter = callAdapter(observableMethod, retrofit);

        MatcherAssert.assertThat(callAdapter, Matchers.notNullValue());
        // The response type must be the element type, String for Observable<String>, not the
        // Observable wrapper; this is why the helper passes the generic return type rather than
        // the raw class.
        MatcherAssert.assertThat(callAdapter.responseType(), Matchers.equalTo(String.class));
    }

    @Test
    void testSingleMethod() throws NoSuchMethodException {
        Method singleMethod = TestApi.class.getMethod("singleString");

        CallAdapter<?, ?> callAdapter = callAdapter(singleMethod, retrofit);

        MatcherAssert.assertThat(callAdapter, Matchers.notNullValue());
        MatcherAssert.assertThat(callAdapter.responseType(), Matchers.equalTo(String.class));
    }

    @Test
    void testCompletableMethod() throws NoSuchMethodException {
        Method completableMethod = TestApi.class.getMethod("completable");

        CallAdapter<?, ?> callAdapter = callAdapter(completableMethod, retrofit);

        MatcherAssert.assertThat(callAdapter, Matchers.notNullValue());
        // Completable carries no body, so the expected response type is Void.
        MatcherAssert.assertThat(callAdapter.responseType(), Matchers.equalTo(Void.class));
    }

    @Test
    void testNonRxReturnType() throws NoSuchMethodException {
        Method stringMethod = TestApi.class.getMethod("string");

        // The method has a mapping annotation but a plain String return, and the result is null,
        // meaning this factory declines and leaves the method to other factories in the chain.
        MatcherAssert.assertThat(callAdapter(stringMethod, retrofit), Matchers.nullValue());
    }

    @Test
    void testRequiredAnnotations() throws NoSuchMethodException {
        // Without any mapping annotation the factory also returns null for each of the three Rx
        // types, even though the RxJava factory could adapt them.
        Method observableMethod = TestApi.class.getMethod("observableStringNoAnnotations");
        MatcherAssert.assertThat(callAdapter(observableMethod, retrofit), Matchers.nullValue());

        Method singleMethod = TestApi.class.getMethod("singleStringNoAnnotations");
        MatcherAssert.assertThat(callAdapter(singleMethod, retrofit), Matchers.nullValue());

        Method completableMethod = TestApi.class.getMethod("completableNoAnnotations");
        MatcherAssert.assertThat(callAdapter(completableMethod, retrofit), Matchers.nullValue());
    }

    @Test
    void testDuplicateAnnotations() throws NoSuchMethodException {
        // Each of the three methods declares a mapping twice. The first two do it through
        // MetaAnnotation plus a direct annotation of the same kind, and the third through two
        // status code mappings for code 418.
        Method observableMethod = TestApi.class.getMethod("observableStringDuplicateAnnotations");
        assertDuplicateAnnotationsReported(observableMethod);

        Method singleMethod = TestApi.class.getMethod("singleStringDuplicateAnnotations");
        assertDuplicateAnnotationsReported(singleMethod);

        Method completableMethod = TestApi.class.getMethod("completableDuplicateAnnotations");
        assertDuplicateAnnotationsReported(completableMethod);
    }

    @Test
    void testNoRxJavaFactoryInConfiguration() {
        // RxJavaCallAdapterFactory is required for methods that return an RxJava type.
        Retrofit retrofitWithoutRxJavaFactory = new Retrofit.Builder()
                .baseUrl("http://example.com")
                .callFactory(callFactory)
                .addCallAdapterFactory(factory)
                .build();

        // With no later factory able to adapt Single<String>, the lookup is expected to fail with
        // IllegalArgumentException instead of returning null.
        Assertions.assertThrows(IllegalArgumentException.class, () -> {
            callAdapter(TestApi.class.getMethod("singleString"), retrofitWithoutRxJavaFactory);
        });
    }

    @Test
    void testServiceNameWithoutMappings() {
        // ServiceName alone, with no mapping annotation, counts as a configuration error and is
        // not declined with null like a method with no annotations at all.
        Assertions.assertThrows(IllegalStateException.class, () -> {
            callAdapter(TestApi.class.getMethod("serviceNameWithoutErrorMappings"), retrofit);
        });
    }

    @Test
    void testTargetClassWithNoSuitableConstructor() {
        // Each mapping kind (status code, exception, default) is checked separately, and an
        // unusable target exception class is expected to be rejected when the adapter is
        // requested, before any call runs.
        Assertions.assertThrows(IllegalArgumentException.class, () -> {
            callAdapter(TestApi.class.getMethod("noSuitableConstructorInStatusCodeMapping"), retrofit);
        });
        Assertions.assertThrows(IllegalArgumentException.class, () -> {
            callAdapter(TestApi.class.getMethod("noSuitableConstructorInExceptionMapping"), retrofit);
        });
        Assertions.assertThrows(IllegalArgumentException.class, () -> {
            callAdapter(TestApi.class.getMethod("noSuitableConstructorInDefaultMapping"), retrofit);
        });
    }

    @Test
    void testInaccessibleTargetClass() {
        // The same three mapping kinds, this time with a target class the factory cannot access;
        // each is expected to fail with IllegalArgumentException at lookup.
        Assertions.assertThrows(IllegalArgumentException.class, () -> {
            callAdapter(TestApi.class.getMethod("inaccessibleTargetClassInStatusCodeMapping"), retrofit);
        });
        Assertions.assertThrows(IllegalArgumentException.class, () -> {
            callAdapter(TestApi.class.getMethod("inaccessibleTargetClassInExceptionMapping"), retrofit);
        });
        Assertions.assertThrows(IllegalArgumentException.class, () -> {
            callAdapter(TestApi.class.getMethod("inaccessibleTargetClassInDefaultMapping"), retrofit);
        });
    }

    @Test
    void testSuccessfulStatusCodeMapping() {
        // A mapping for status 200, a success code, is expected to be rejected, unlike the 418
        // mapping on completable(), which yields an adapter.
        Assertions.assertThrows(IllegalArgumentException.class, () -> {
            callAdapter(TestApi.class.getMethod("successfulStatusCodeMapping"), retrofit);
        });
    }

    // Convenience method for calling factory.get()
    private CallAdapter<?, ?> callAdapter(Method method, Retrofit retrofit) {
        // getDeclaredAnnotations returns only the annotations placed directly on the method, so
        // MetaAnnotation arrives as a single annotation and the mappings it carries sit one level
        // deeper.
        return factory.get(method.getGenericReturnType(), method.getDeclaredAnnotations(), retrofit);
    }

    private void assertDuplicateAnnotationsReported(Method method) {
        // Duplicates are expected as IllegalStateException, which keeps them apart from the
        // IllegalArgumentException expected for unusable targets and for the 200 mapping.
        Assertions.assertThrows(IllegalStateException.class, () -> {
            callAdapter(method, retrofit);
        });
    }

    /**
     * Never implemented; its methods exist only so reflection can supply a return type and
     * annotations for each case.
     */
    public interface TestApi {

        @GET("/observable/string")
        @HttpDefaultMapping(mapToException = RuntimeException.class)
        Observable<String> observableString();

        @GET("/single/string")
        @HttpExceptionMapping(error = ConnectException.class, mapToException = RuntimeException.class)
        Single<String> singleString();

        @GET("/completable")
        @HttpStatusCodeMapping(code = 418, mapToException = RuntimeException.class)
        Completable completable();

        @GET("/string")
        @HttpDefaultMapping(mapToException = RuntimeException.class)
        String string();

        // Methods without any mapping annotation; the factory does not handle these.
        @GET("/observable/string/no-annotations")
        Observable<String> observableStringNoAnnotations();

        @GET("/single/string/no-annotations")
        Single<String> singleStringNoAnnotations();

        @GET("/completable/no-annotations")
        Completable completableNoAnnotations();

        @GET("/observable/string/duplicate-annotations")
        @MetaAnnotation
        @HttpDefaultMapping(mapToException = RuntimeException.class)
        Observable<String> observableStringDuplicateAnnotations();

        @GET("/single/string/duplicate-annotations")
        @MetaAnnotation
        @HttpExceptionMapping(error = ConnectException.class, mapToException = RuntimeException.class)
        Single<String> singleStringDuplicateAnnotations();

        @GET("/completable/duplicate-annotations")
        @HttpStatusCodeMappings({
                // Both entries map code 418, each to a different exception class.
                @HttpStatusCodeMapping(code = 418, mapToException = RuntimeException.class),
                @HttpStatusCodeMapping(code = 418, mapToException = Exceptions.TestException.class)
        })
        Completable completableDuplicateAnnotations();

        // @ServiceName without any mapping annotations.
        @GET("/completable/service-name-no-error-mappings")
        @ServiceName("Test Service")
        Completable serviceNameWithoutErrorMappings();

        // Target class in error mapping without a suitable constructor.
        @GET("/completable/no-suitable-constructor-in-status-code-mapping")
        @HttpStatusCodeMapping(code = 418, mapToException = Exceptions.NoSuitableConstructorException.class)
        Completable noSuitableConstructorInStatusCodeMapping();

        @GET("/completable/no-suitable-constructor-in-exception-mapping")
        @HttpExceptionMapping(error = ConnectException.class, mapToException = Exceptions.NoSuitableConstructorException.class)
        Completable noSuitableConstructorInExceptionMapping();

        @GET("/completable/no-suitable-constructor-in-default-mapping")
        @HttpDefaultMapping(mapToException = Exceptions.NoSuitableConstructorException.class)
        Completable noSuitableConstructorInDefaultMapping();

        // Target class in error mapping that is not accessible.
        @GET("/completable/inaccessible-target-class-in-status-code-mapping")
        @HttpStatusCodeMapping(code = 418, mapToException = Exceptions.InaccessibleClassException.class)
        Completable inaccessibleTargetClassInStatusCodeMapping();

        @GET("/completable/inaccessible-target-class-in-exception-mapping")
        @HttpExceptionMapping(error = ConnectException.class, mapToException = Exceptions.InaccessibleClassException.class)
        Completable inaccessibleTargetClassInExceptionMapping();

        @GET("/completable/inaccessible-target-class-in-default-mapping")
        @HttpDefaultMapping(mapToException = Exceptions.InaccessibleClassException.class)
        Completable inaccessibleTargetClassInDefaultMapping();

        @GET("/completable/successful-status-code-mapping")
        @HttpStatusCodeMapping(code = 200, mapToException = RuntimeException.class)
        Completable successfulStatusCodeMapping();
    }

    /**
     * Bundles one mapping of each kind, so a method carrying it plus a direct mapping declares
     * that mapping twice. RUNTIME retention is needed, or getDeclaredAnnotations would not see it
     * at all. It has no elements and is used only in TestApi.
     */
    @HttpDefaultMapping(mapToException = Exceptions.TestException.class)
    @HttpExceptionMapping(error = ConnectException.class, mapToException = Exceptions.TestException.class)
    @HttpStatusCodeMapping(code = 418, mapToException = Exceptions.TestException.class)
    @Retention(RetentionPolicy.RUNTIME)
    private @interface MetaAnnotation {
    }
}
