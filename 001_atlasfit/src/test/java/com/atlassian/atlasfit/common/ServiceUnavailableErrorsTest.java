/*
 * Makes real Retrofit calls against a local JDK HTTP server and expects both a 503 answer and a
 * refused connection to surface as ServiceUnavailableException. The mapping factory is registered
 * ahead of RxJava's adapter. The server is stopped midway, so the same API instance exercises both
 * paths.
 */
package com.atlassian.atlasfit.common;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import com.atlassian.atlasfit.RxJavaHttpExceptionMappingCallAdapterFactory;
import com.atlassian.atlasfit.ServiceName;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.GET;

import rx.Completable;

/**
 * Real Retrofit calls to a local server, through the factory and RxJava's own adapter.
 */
class ServiceUnavailableErrorsTest {

    interface Api {
        @GET("unavailable")
        @ServiceName("test-service")
        @ServiceUnavailableErrors
        Completable call();
    }

    @Test
    void testUnavailableAndUnreachableServiceMapped() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when building the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 503 with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Api api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaHttpExceptionMappingCallAdapterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(Api.class);

        // await subscribes to the Completable and rethrows its error, whose message is expected to
        // name the service, the full request URL and the status.
        ServiceUnavailableException unavailable = assertThrows(ServiceUnavailableException.class, api.call()::await);
        assertThat(unavailable.getMessage(), allOf(containsString("test-service"), containsString(baseUrl + "unavailable"), containsString("HTTP 503")));

        server.stop(0);
        // Once the server is stopped the connection is refused, and that failure must map to the
        // same exception type.
        ServiceUnavailableException unreachable = assertThrows(ServiceUnavailableException.class, api.call()::await);
        assertThat(unreachable.getMessage(), containsString("Connection error"));
    }
}
