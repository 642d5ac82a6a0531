/*
 * Starts a local JDK HTTP server and builds a Retrofit client over it, with the mapping factory
 * ahead of RxJava's adapter. It prints the result of status calls for 200, 503 and 404, and of one
 * call made after the server stops. The colour calls walk three pages through the pager, and the
 * joined list is printed.
 */
package com.atlassian.atlasfit.example;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import okhttp3.ResponseBody;

import com.atlassian.atlasfit.RxJavaHttpExceptionMappingCallAdapterFactory;
import com.atlassian.atlasfit.ServiceName;
import com.atlassian.atlasfit.common.ServiceUnavailableErrors;
import com.atlassian.atlasfit.pagination.Page;
import com.atlassian.atlasfit.pagination.Paged;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Single;

/**
 * Shows the error mapping factory and the pager at work against a local HTTP service that this
 * program plays itself: the status code is taken from the request path, and page N of a short list
 * from the query.
 */
public class Example {

    private static final List<String> COLOURS = Arrays.asList("red", "orange", "yellow", "green", "blue", "indigo", "violet");
    private static final int PAGE_SIZE = 3;

    interface Api {
        @GET("status/{code}")
        @ServiceName("status-service")
        @ServiceUnavailableErrors
        Single<ResponseBody> status(@Path("code") int code);

        @GET("colours")
        Single<ResponseBody> colours(@Query("page") int page);
    }

    /**
     * A page is answered as its items on the first line and, unless it is the last, the next page
     * number on the second.
     */
    static class ColourPage implements Page<String, Integer> {
        private final String[] lines;

        ColourPage(String body) {
            // String.split drops trailing empty strings, so a last page without a next number
            // yields one line and no key.
            this.lines = body.split("\n");
        }

        @Override
        public List<String> getItems() {
            return Arrays.asList(lines[0].split(" "));
        }

        @Override
        public Optional<Integer> getNextPageKey() {
            // A body of "green blue indigo" followed by a line "3" yields 3; a single-line body
            // yields empty.
            return lines.length > 1 ? Optional.of(Integer.valueOf(lines[1])) : Optional.empty();
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/status/", exchange -> {
            // The code is whatever follows "/status/" in the path, so /status/503 answers 503.
            int code = Integer.parseInt(exchange.getRequestURI().getPath().substring("/status/".length()));
            respond(exchange, code, "answered with " + code);
        });
        server.createContext("/colours", exchange -> {
            int page = Integer.parseInt(exchange.getRequestURI().getQuery().substring("page=".length()));
            // Pages count from 1. Page 3 gives from 6 and to min(9, 7) = 7, so only "violet" is
            // sent, with no next number, which ends the pager.
            int from = (page - 1) * PAGE_SIZE;
            int to = Math.min(from + PAGE_SIZE, COLOURS.size());
            respond(exchange, 200, String.join(" ", COLOURS.subList(from, to)) + (to < COLOURS.size() ? "\n" + (page + 1) : ""));
        });
        server.start();

        Api api = new Retrofit.Builder()
                .baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .addCallAdapterFactory(RxJavaHttpExceptionMappingCallAdapterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(Api.class);

        print("200", api.status(200));
        print("503", api.status(503));
        print("404", api.status(404));

        // The first and later pages are fetched the same way; toList gathers all seven colours and
        // blocks until the last page arrives.
        System.out.println("pages: " + Paged.pagedToObservable(
                () -> api.colours(1).map(Example::text).map(ColourPage::new),
                page -> api.colours(page).map(Example::text).map(ColourPage::new))
                .toList().toBlocking().single());

        server.stop(0);
        // With the server gone the call cannot connect, and print shows that error instead of the
        // program exiting.
        print("server stopped", api.status(200));
    }

    private static void print(String label, Single<ResponseBody> call) {
        try {
            // toBlocking().value() rethrows a failed Single, and the catch prints that error's
            // toString.
            System.out.println(label + ": " + call.map(Example::text).toBlocking().value());
        } catch (RuntimeException e) {
            System.out.println(label + ": " + e);
        }
    }

    private static String text(ResponseBody body) {
        try {
            return body.string();
        } catch (IOException e) {
            // map functions cannot throw checked exceptions, so read failures are wrapped
            // unchecked.
            throw new UncheckedIOException(e);
        }
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length sent is the UTF-8 byte count, not the character count, and must precede the
        // body; closing the stream ends the exchange.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
