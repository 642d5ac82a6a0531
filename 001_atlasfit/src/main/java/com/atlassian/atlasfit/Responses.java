package com.atlassian.atlasfit;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Set of static utility methods that describe unsuccessful HTTP responses.
 */
class Responses {
    private Responses() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " only contains static utility methods and should not be instantiated.");
    }

    /**
     * Describes the response as "HTTP &lt;code&gt; &lt;reason&gt;: &lt;body&gt;", leaving out the body when it
     * cannot be read.
     */
    static String errorMessage(Response response, ResponseBody body) {
        String status = String.format("HTTP %d %s", response.code(), response.message());
        try {
            return status + ": " + body.string();
        } catch (IOException e) {
            return status;
        }
    }
}
