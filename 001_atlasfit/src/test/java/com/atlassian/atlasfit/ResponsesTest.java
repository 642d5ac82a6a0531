/*
 * Checks the text Responses.errorMessage builds from an OkHttp response and its body. The text
 * holds the status code and reason phrase, followed by the body when the body can be read.
 */
package com.atlassian.atlasfit;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.mockito.stubbing.Answer;

import static com.atlassian.atlasfit.Responses.errorMessage;
import static okhttp3.MediaType.parse;
import static okhttp3.ResponseBody.create;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ResponsesTest {

    @Test
    void testResponseWithBody() {
        Response response = new Response.Builder()
                .request(new Request.Builder()
                        .url("http://example.com")
                        .get()
                        .build())
                .protocol(Protocol.HTTP_2)
                .body(create(parse("test/plain"), "body"))
                .code(500)
                .message("Internal Server Error")
                .build();

        // Code 500, message "Internal Server Error" and body "body" give "HTTP 500 Internal Server
        // Error: " followed by the body text.
        assertEquals("HTTP 500 Internal Server Error: body", errorMessage(response, response.body()));
    }

    @Test
    void testResponseWithBodyThatThrowsIOException() {
        ResponseBody body = new ResponseBody() {
            @Override
            public MediaType contentType() {
                return parse("test/plain");
            }

            @Override
            public long contentLength() {
                return 10L;
            }

            @Override
            public BufferedSource source() {
                // The mock's default answer runs for every call, so any read of the source throws
                // IOException even though contentLength reports 10 bytes.
                return Mockito.mock(BufferedSource.class, (Answer<BufferedSource>) invocation -> {
                    throw new IOException("error");
                });
            }
        };
        Response response = new Response.Builder()
                .request(new Request.Builder()
                        .url("http://example.com")
                        .get()
                        .build())
                .protocol(Protocol.HTTP_2)
                .body(body)
                .code(500)
                .message("Internal Server Error")
                .build();

        // With the body unreadable, the expected result drops the colon and body part, so the
        // IOException is absorbed rather than passed to the caller.
        assertEquals("HTTP 500 Internal Server Error", errorMessage(response, response.body()));
    }
}
