/*
 * Tests an RxJava 1 call adapter that wraps a Retrofit delegate adapter, coerces whatever Rx type
 * the delegate returns into the requested Completable, Single or Observable, and rewrites failures
 * through a RetrofitErrorMappingContext. Each test builds the adapter with a return kind, a
 * payload kind (RAW, RESPONSE or RESULT), a mocked delegate and a context made by one of the small
 * factory methods at the bottom. It then stubs the delegate's output and subscribes to what adapt
 * returns. Mappings are keyed by HTTP status, by thrown exception type, or by a default; anything
 * unmapped must come out unchanged. The request URL used in error messages comes from the call
 * stub set up before every test.
 */
package com.atlassian.atlasfit;

import static com.atlassian.atlasfit.RxJavaExceptionMappingCallAdapter.RetrofitPayloadType.RAW;
import static com.atlassian.atlasfit.RxJavaExceptionMappingCallAdapter.RetrofitPayloadType.RESPONSE;
import static com.atlassian.atlasfit.RxJavaExceptionMappingCallAdapter.RetrofitPayloadType.RESULT;
import static com.atlassian.atlasfit.RxJavaExceptionMappingCallAdapter.RxReturnType.COMPLETABLE;
import static com.atlassian.atlasfit.RxJavaExceptionMappingCallAdapter.RxReturnType.OBSERVABLE;
import static com.atlassian.atlasfit.RxJavaExceptionMappingCallAdapter.RxReturnType.SINGLE;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

import com.atlassian.atlasfit.Exceptions.ConstructorMissingException;
import com.atlassian.atlasfit.Exceptions.ConstructorTestDefaultException;
import com.atlassian.atlasfit.Exceptions.ConstructorTestErrorException;
import com.atlassian.atlasfit.Exceptions.ConstructorTestErrorMessageException;
import com.atlassian.atlasfit.Exceptions.ConstructorTestMessageErrorException;
import com.atlassian.atlasfit.Exceptions.ConstructorTestMessageException;
import com.atlassian.atlasfit.Exceptions.TestException;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.adapter.rxjava.Result;

import rx.Completable;
import rx.Observable;
import rx.Single;

/**
 * Lenient strictness is needed because setUp stubs call.request() for every test, but tests that
 * never build an error message never read it, and strict stubbing would fail them for an unused
 * stub.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class RxJavaExceptionMappingCallAdapterTest {

    private static final String SERVICE_NAME = "TestService";
    private static final String REQUEST_URL = "http://example.com";

    /**
     * The wrapped adapter; each test decides what it returns, including plain strings, Rx sources
     * and Result or Response payloads.
     */
    @Mock
    private CallAdapter<Object, Object> delegate;

    /**
     * Only its request() is stubbed, so the adapter can put the URL into error messages; it is
     * never executed.
     */
    @Mock
    private Call<Object> call;

    /**
     * Reassigned by every test, so no adapter state carries over from one test to the next.
     */
    private RxJavaExceptionMappingCallAdapter adapter;

    @BeforeEach
    void setUp() {
        // HttpUrl.parse normalises the URL, but the tests only check that REQUEST_URL appears as a
        // substring, and a trailing slash added by parsing leaves that check true.
        when(call.request()).thenReturn(new Request.Builder()
                .url(HttpUrl.parse(REQUEST_URL))
                .build());
    }

    /**
     * The delegate's Single is never subscribed here, so this proves that adapt by itself hands
     * the call to the delegate and touches the context only later, if at all.
     */
    @Test
    void testCallAdaptedByDelegate() {
        when(delegate.adapt(call)).thenReturn(Single.just("response"));
        RetrofitErrorMappingContext mockContext = mock(RetrofitErrorMappingContext.class);

        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, COMPLETABLE, RAW, delegate, mockContext);

        adapter.adapt(call);

        verify(delegate).adapt(call);
        Mockito.verifyZeroInteractions(mockContext);
    }

    /**
     * Each of the three delegate outputs, Observable, Single and Completable, must be turned into
     * a Completable; the delegate is restubbed between calls on the same adapter.
     */
    @Test
    void testReturnKindCompletable() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, COMPLETABLE, RAW, delegate, emptyContext());

        // Always return Completable, regardless of what the delegate returns
        when(delegate.adapt(call)).thenReturn(Observable.just("response"));
        assertThat(adapter.adapt(call), instanceOf(Completable.class));

        when(delegate.adapt(call)).thenReturn(Single.just("response"));
        assertThat(adapter.adapt(call), instanceOf(Completable.class));

        when(delegate.adapt(call)).thenReturn(Completable.complete());
        assertThat(adapter.adapt(call), instanceOf(Completable.class));
    }

    /**
     * Same three inputs as above, but each must come out as a Single, including a Completable,
     * which has no value of its own.
     */
    @Test
    void testReturnKindSingle() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RAW, delegate, emptyContext());

        // Always return Single
        when(delegate.adapt(call)).thenReturn(Observable.just("response"));
        assertThat(adapter.adapt(call), instanceOf(Single.class));

        when(delegate.adapt(call)).thenReturn(Single.just("response"));
        assertThat(adapter.adapt(call), instanceOf(Single.class));

        when(delegate.adapt(call)).thenReturn(Completable.complete());
        assertThat(adapter.adapt(call), instanceOf(Single.class));
    }

    /**
     * Same three inputs again, each converted to an Observable.
     */
    @Test
    void testReturnKindObservable() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, OBSERVABLE, RAW, delegate, emptyContext());

        // Always return Observable
        when(delegate.adapt(call)).thenReturn(Observable.just("response"));
        assertThat(adapter.adapt(call), instanceOf(Observable.class));

        when(delegate.adapt(call)).thenReturn(Single.just("response"));
        assertThat(adapter.adapt(call), instanceOf(Observable.class));

        when(delegate.adapt(call)).thenReturn(Completable.complete());
        assertThat(adapter.adapt(call), instanceOf(Observable.class));
    }

    /**
     * A delegate value that is no Rx type must fail synchronously inside adapt with
     * IllegalStateException, not as a later stream error.
     */
    @Test
    void testNonRxTypesFromDelegateRaiseAnError() {
        when(delegate.adapt(call)).thenReturn("response");

        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, COMPLETABLE, RAW, delegate, emptyContext());

        Assertions.assertThrows(IllegalStateException.class, () -> adapter.adapt(call));
    }

    /**
     * With RESULT payloads, a successful Result must pass through untouched, keeping its body and
     * success status.
     */
    @Test
    void testSuccessfulResult() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RESULT, delegate, context());
        when(delegate.adapt(call)).thenReturn(Single.just(Result.response(Response.success("success"))));

        Result<String> result = (Result<String>) ((Single) adapter.adapt(call)).toBlocking().value();

        assertThat(result.isError(), is(false));
        assertThat(result.response().isSuccessful(), is(true));
        assertThat(result.response().body(), is("success"));
    }

    /**
     * A Result carrying a 404 response matches the status mapping in context(); the adapter must
     * replace it with an error Result holding TestException, not fail the stream.
     */
    @Test
    void testMappedBadStatusResult() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RESULT, delegate, context());
        when(delegate.adapt(call)).thenReturn(Single.just(Result.response(badResponse(404, "not found"))));

        Result<String> result = (Result<String>) ((Single) adapter.adapt(call)).toBlocking().value();

        Assertions.assertTrue(result.isError());
        assertThat(result.error(), instanceOf(TestException.class));
    }

    /**
     * 409 has no mapping in context(), so the Result must still carry the original response, its
     * status and its readable error body.
     */
    @Test
    void testUnmappedBadStatusResult() throws IOException {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RESULT, delegate, context());
        when(delegate.adapt(call)).thenReturn(Single.just(Result.response(badResponse(409, "conflict"))));

        Result<String> result = (Result<String>) ((Single) adapter.adapt(call)).toBlocking().value();

        assertThat(result.isError(), is(false));
        assertThat(result.response().isSuccessful(), is(false));
        assertThat(result.response().code(), is(409));
        assertThat(result.response().errorBody().string(), is("conflict"));
    }

    /**
     * Result.error with UnknownHostException has no specific mapping, so the default mapping to
     * TestException applies.
     */
    @Test
    void testMappedDefaultErrorResult() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RESULT, delegate, contextDefaultMapping());
        when(delegate.adapt(call)).thenReturn(Single.just(Result.error(new UnknownHostException())));

        Result<String> result = (Result<String>) ((Single) adapter.adapt(call)).toBlocking().value();

        Assertions.assertTrue(result.isError());
        assertThat(result.error(), instanceOf(TestException.class));
    }

    /**
     * SocketTimeoutException matches the per-exception mapping in context(), so the Result error
     * becomes TestException.
     */
    @Test
    void testMappedErrorResult() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RESULT, delegate, context());
        when(delegate.adapt(call)).thenReturn(Single.just(Result.error(new SocketTimeoutException())));

        Result<String> result = (Result<String>) ((Single) adapter.adapt(call)).toBlocking().value();

        Assertions.assertTrue(result.isError());
        assertThat(result.error(), instanceOf(TestException.class));
    }

    /**
     * ConnectException has no specific or default mapping in context(), so the original exception
     * stays inside the Result.
     */
    @Test
    void testUnmappedErrorResult() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RESULT, delegate, context());
        when(delegate.adapt(call)).thenReturn(Single.just(Result.error(new ConnectException())));

        Result<String> result = (Result<String>) ((Single) adapter.adapt(call)).toBlocking().value();

        Assertions.assertTrue(result.isError());
        assertThat(result.error(), instanceOf(ConnectException.class));
    }

    /**
     * With RESPONSE payloads, a 2xx Response is emitted as the Single's value unchanged.
     */
    @Test
    void testSuccessfulResponse() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RESPONSE, delegate, context());
        when(delegate.adapt(call)).thenReturn(Single.just(Response.success("success")));

        Response<String> response = (Response<String>) ((Single) adapter.adapt(call)).toBlocking().value();

        Assertions.assertTrue(response.isSuccessful());
        assertThat(response.body(), is("success"));
    }

    /**
     * Unlike RESULT, a mapped bad status in RESPONSE mode ends the stream with the mapped
     * exception rather than emitting the Response.
     */
    @Test
    void testMappedBadStatusResponse() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RESPONSE, delegate, context());
        when(delegate.adapt(call)).thenReturn(Single.just(badResponse(404, "not found")));

        ((Single<Response<String>>) adapter.adapt(call)).test()
                .assertError(TestException.class);
    }

    /**
     * The configured message "Not found" must show up in the mapped exception's message after
     * "failed: ". The cause must be an HttpException whose response still holds the server body,
     * so callers can read both.
     */
    @Test
    void testConfiguredMessageLeavesErrorBodyOfCause() throws IOException {
        adapter = new RxJavaExceptionMappingCallAdapter(Void.class, SINGLE, RESPONSE, delegate,
                RetrofitErrorMappingContext.builder().withStatusCodeMappings(404, TestException.class, "Not found").build());
        when(delegate.adapt(call)).thenReturn(Single.just(badResponse(404, "no such issue")));

        // test() subscribes at once; getOnErrorEvents().get(0) takes the single error the stream
        // is expected to emit.
        Throwable error = ((Single<Response<String>>) adapter.adapt(call)).test().getOnErrorEvents().get(0);

        assertThat(error.getMessage(), containsString("failed: Not found"));
        assertThat(((HttpException) error.getCause()).response().errorBody().string(), is("no such issue"));
    }

    /**
     * An unmapped 409 in RESPONSE mode is emitted as a normal value, so callers can inspect code
     * and body themselves.
     */
    @Test
    void testUnmappedBadStatusResponse() throws IOException {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RESPONSE, delegate, context());
        when(delegate.adapt(call)).thenReturn(Single.just(badResponse(409, "conflict")));

        Response<String> response = (Response<String>) ((Single) adapter.adapt(call)).toBlocking().value();

        assertThat(response.isSuccessful(), is(false));
        assertThat(response.code(), is(409));
        assertThat(response.errorBody().string(), is("conflict"));
    }

    /**
     * In RESPONSE mode a stream error with no specific mapping falls to the default mapping.
     */
    @Test
    void testMappedDefaultErrorResponse() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RESPONSE, delegate, contextDefaultMapping());
        when(delegate.adapt(call)).thenReturn(Single.error(new UnknownHostException()));

        ((Single<Response<String>>) adapter.adapt(call)).test().assertError(TestException.class);
    }

    /**
     * Stream errors are mapped by exception type in RESPONSE mode just as in RESULT mode.
     */
    @Test
    void testMappedErrorResponse() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RESPONSE, delegate, context());
        when(delegate.adapt(call)).thenReturn(Single.error(new SocketTimeoutException()));

        ((Single<Response<String>>) adapter.adapt(call)).test()
                .assertError(TestException.class);
    }

    /**
     * An unmapped stream error must reach the subscriber as the original ConnectException.
     */
    @Test
    void testUnmappedErrorResponse() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RESPONSE, delegate, context());
        when(delegate.adapt(call)).thenReturn(Single.error(new ConnectException()));

        ((Single<Response<String>>) adapter.adapt(call)).test()
                .assertError(ConnectException.class);
    }

    /**
     * RAW payloads are the bare body values the delegate emits; success passes them through.
     */
    @Test
    void testSuccessfulRaw() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RAW, delegate, context());
        when(delegate.adapt(call)).thenReturn(Single.just("success"));

        String response = (String) ((Single) adapter.adapt(call)).toBlocking().value();

        assertThat(response, is("success"));
    }

    /**
     * In RAW mode a bad status arrives only as an HttpException stream error; its 404 response
     * still matches the status mapping.
     */
    @Test
    void testMappedBadStatusRaw() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RAW, delegate, context());
        when(delegate.adapt(call)).thenReturn(Single.error(new HttpException(badResponse(404, "not found"))));

        ((Single<String>) adapter.adapt(call)).test().assertError(TestException.class);
    }

    /**
     * The 409 HttpException has no mapping and must surface as is.
     */
    @Test
    void testUnmappedBadStatusRaw() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RAW, delegate, context());
        when(delegate.adapt(call)).thenReturn(Single.error(new HttpException(badResponse(409, "conflict"))));

        ((Single<String>) adapter.adapt(call)).test().assertError(HttpException.class);
    }

    /**
     * The default mapping also covers RAW stream errors.
     */
    @Test
    void testMappedDefaultErrorRaw() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RAW, delegate, contextDefaultMapping());
        when(delegate.adapt(call)).thenReturn(Single.error(new UnknownHostException()));

        ((Single<String>) adapter.adapt(call)).test()
                .assertError(TestException.class);
    }

    /**
     * any() in the stub lets the delegate answer whatever call it receives; the verify then proves
     * the adapter passed the very same call object on.
     */
    @Test
    void testMappedErrorRaw() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RAW, delegate, context());
        when(delegate.adapt(any())).thenReturn(Single.error(new SocketTimeoutException()));

        ((Single<String>) adapter.adapt(call)).test()
                .assertError(TestException.class);

        verify(delegate).adapt(call);
    }

    /**
     * Same check as above for the unmapped path: the delegate still gets the original call and the
     * error passes through.
     */
    @Test
    void testUnmappedErrorRaw() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, SINGLE, RAW, delegate, context());
        when(delegate.adapt(any())).thenReturn(Single.error(new ConnectException()));

        ((Single<String>) adapter.adapt(call)).test().assertError(ConnectException.class);

        verify(delegate).adapt(call);
    }

    /**
     * The five tests below each point the default mapping at an exception class whose constructors
     * differ. Each one must still be built and emitted, so the adapter has to find a usable
     * constructor among several shapes.
     */
    @Test
    void testConstructorTestErrorMessageException() {
        testConstructorSelection(ConstructorTestErrorMessageException.class);
    }

    @Test
    void testConstructorTestMessageErrorException() {
        testConstructorSelection(ConstructorTestMessageErrorException.class);
    }

    @Test
    void testConstructorTestErrorException() {
        testConstructorSelection(ConstructorTestErrorException.class);
    }

    @Test
    void testConstructorTestMessageException() {
        testConstructorSelection(ConstructorTestMessageException.class);
    }

    @Test
    void testConstructorTestDefaultException() {
        testConstructorSelection(ConstructorTestDefaultException.class);
    }

    /**
     * When the mapped class has no constructor the adapter can use, mapping is dropped and the
     * original ConnectException is emitted instead of a failure to build the exception.
     */
    @Test
    void testNoMatchingConstructor() {
        RetrofitErrorMappingContext ctx = RetrofitErrorMappingContext.builder()
                .withDefaultMapping(ConstructorMissingException.class, "")
                .build();
        adapter = new RxJavaExceptionMappingCallAdapter(Void.class, SINGLE, RAW, delegate, ctx);
        when(delegate.adapt(call)).thenReturn(Single.error(new ConnectException()));

        ((Single<String>) adapter.adapt(call)).test().assertError(ConnectException.class);
    }

    /**
     * Covers two paths on one adapter: ConnectException goes through the default mapping and the
     * 404 HttpException goes through the status mapping. Both resulting messages must name the
     * service and the URL.
     */
    @Test
    void testErrorMessageContainsServiceNameAndRequestUrl() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, COMPLETABLE, RAW, delegate, contextWithServiceName());

        when(delegate.adapt(call)).thenReturn(Completable.error(new ConnectException()));
        assertErrorMessage((Completable) adapter.adapt(call));

        when(delegate.adapt(call)).thenReturn(Completable.error(new HttpException(badResponse(404, "not found"))));
        assertErrorMessage((Completable) adapter.adapt(call));
    }

    /**
     * context() sets no service name, yet the message must still hold the request URL taken from
     * call.request().
     */
    @Test
    void testErrorMessageContainsRequestUrl() {
        adapter = new RxJavaExceptionMappingCallAdapter(
                Void.class, COMPLETABLE, RAW, delegate, context());

        when(delegate.adapt(call)).thenReturn(Completable.error(new SocketTimeoutException()));
        // await rethrows the stream's error on the calling thread, so assertThrows can capture the
        // mapped TestException directly.
        TestException e = Assertions.assertThrows(TestException.class, ((Completable) adapter.adapt(call))::await);
        assertThat(e.getMessage(), containsString(REQUEST_URL));
    }

    /**
     * Mapping with an empty message means only the exception class is under test; a
     * ConnectException goes through the default mapping, and the emitted error must be exactly the
     * given class.
     */
    @SuppressWarnings("unchecked")
    private void testConstructorSelection(Class<? extends RuntimeException> exceptionClass) {
        RetrofitErrorMappingContext ctx = RetrofitErrorMappingContext.builder()
                .withDefaultMapping(exceptionClass, "")
                .build();
        adapter = new RxJavaExceptionMappingCallAdapter(Void.class, SINGLE, RAW, delegate, ctx);
        when(delegate.adapt(call)).thenReturn(Single.error(new ConnectException()));

        ((Single<String>) adapter.adapt(call)).test().assertError(exceptionClass);
    }

    /**
     * Completable.await rethrows the stream's error as a RuntimeException, so catching
     * RuntimeException covers both mapped cases. Reaching fail means no error was raised.
     */
    private void assertErrorMessage(Completable completable) {
        try {
            completable.await();
            Assertions.fail("Exception should've been thrown");
        } catch (RuntimeException e) {
            assertThat(e.getMessage(), containsString(SERVICE_NAME));
            assertThat(e.getMessage(), containsString(REQUEST_URL));
        }
    }

    /**
     * No mappings at all, for tests that only check the returned Rx type.
     */
    private static RetrofitErrorMappingContext emptyContext() {
        return RetrofitErrorMappingContext.builder().build();
    }

    /**
     * Maps status 404 and SocketTimeoutException to TestException; other statuses and exceptions,
     * such as 409 or ConnectException, are left unmapped.
     */
    private static RetrofitErrorMappingContext context() {
        return RetrofitErrorMappingContext.builder()
                .withStatusCodeMappings(404, TestException.class, "")
                .withErrorMapping(SocketTimeoutException.class, TestException.class, "")
                .build();
    }

    /**
     * Only a default mapping, so every error with no specific match, such as UnknownHostException,
     * becomes TestException.
     */
    private static RetrofitErrorMappingContext contextDefaultMapping() {
        return RetrofitErrorMappingContext.builder()
                .withDefaultMapping(TestException.class, "")
                .build();
    }

    /**
     * Adds a service name so the tests can find it in error messages; 404 uses the status mapping
     * and everything else falls to the default.
     */
    private static RetrofitErrorMappingContext contextWithServiceName() {
        return RetrofitErrorMappingContext.builder()
                .withServiceName(SERVICE_NAME)
                .withStatusCodeMappings(404, TestException.class, "")
                .withDefaultMapping(TestException.class, "")
                .build();
    }

    /**
     * Retrofit's Response.error rejects codes below 400, so this helper only builds failing
     * responses. The body string becomes the errorBody that some tests read back.
     */
    private static <T> Response<T> badResponse(int code, String body) {
        return Response.error(code, ResponseBody.create(MediaType.parse("plain/text"), body));
    }
}
