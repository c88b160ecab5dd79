/*
 * Sends string bodies to session and receipt endpoints under a base URL over HTTPS and reports
 * each outcome through a callbacks object. Each public call picks a path and an HTTP verb,
 * requestWithResponse runs the blocking connection as a background task that yields the response
 * body, and handOn routes that result or failure to the callbacks. Failures travel inside the
 * future as an IOException wrapped in a RuntimeException, which handOn unwraps again.
 */
package com.soldelin.core.frontend.payment.network;

import com.soldelin.core.frontend.payment.LocalLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.net.ssl.HttpsURLConnection;

public class PaymentNetworkClient {
    protected final String baseUrl;
    @SuppressWarnings("squid:S3008")
    protected final int timeoutInMs;

    private static final LocalLogger log = new LocalLogger("PaymentNetworkClient");

    public PaymentNetworkClient(String baseUrl, int networkTimeoutInMilliseconds) {
        this.baseUrl = baseUrl;
        timeoutInMs = networkTimeoutInMilliseconds;
    }

    public CompletableFuture<String> createSession(String data, Map<String, String> headers, PaymentNetworkClientCallbacks callbacks) {
        return handOn(requestWithResponse(data, "/api/sessions", headers, "POST"), callbacks);
    }

    public CompletableFuture<String> sendProviderReceipt(String data, Map<String, String> headers, String tenantId, PaymentNetworkClientCallbacks callbacks) {
        // tenantId goes into the path unencoded, so it must contain only characters that are valid
        // in a URL path.
        return handOn(requestWithResponse(data, "/provider/notifications/" + tenantId, headers, "POST"), callbacks);
    }

    public CompletableFuture<String> updateSession(String data, Map<String, String> headers, int sessionId, PaymentNetworkClientCallbacks callbacks) {
        return handOn(requestWithResponse(data, "/api/sessions/" + sessionId, headers, "PUT"), callbacks);
    }

    public CompletableFuture<String> getSession(Map<String, String> headers, int sessionId, PaymentNetworkClientCallbacks callbacks) {
        // An empty body turns off output in requestWithResponse, so this GET sends no request
        // body.
        return handOn(requestWithResponse("", "/api/sessions/" + sessionId, headers, "GET"), callbacks);
    }

    /**
     * Hands the outcome of a request to the callbacks, on the thread that ran it: the body of a
     * success, the status and error body of an unexpected response code, else the failure's message.
     */
    private static CompletableFuture<String> handOn(CompletableFuture<String> request, PaymentNetworkClientCallbacks callbacks) {
        // whenComplete runs the callbacks on whichever thread completed the request, and the
        // returned future still holds the original result or failure.
        return request.whenComplete((body, error) -> {
            if (error == null) {
                callbacks.execute(body);
                return;
            }
            // supplyAsync delivers a failure as a CompletionException around the RuntimeException
            // thrown by the task, so one level is unwrapped here.
            Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
            // requestWithResponse wraps each IOException, including
            // UnexpectedResponseCodeException, in a RuntimeException; unwrapping that second level
            // reaches the real cause.
            if (cause instanceof RuntimeException && cause.getCause() instanceof IOException) {
                cause = cause.getCause();
            }
            if (cause instanceof UnexpectedResponseCodeException) {
                UnexpectedResponseCodeException unexpected = (UnexpectedResponseCodeException) cause;
                callbacks.onUnexpectedResponseCode(unexpected.responseCode, unexpected.body);
            } else {
                // Connect, timeout and read failures, and any other exception, reach the callbacks
                // with only their message.
                callbacks.onIoException(cause.getMessage());
            }
        });
    }

    /**
     * method is the path appended to baseUrl, not the HTTP verb.
     */
    protected CompletableFuture<String> get(String method, Map<String, String> headers) {
        return requestWithResponse("", method, headers, "GET");
    }

    @SuppressWarnings("squid:S3510")
    protected CompletableFuture<String> requestWithResponse(String data, String method, Map<String, String> headers, String requestMethod) {
        log.verbose(MessageFormat.format("HTTP call to url {0}{1} with data {2} and headers {3}", baseUrl, method, data, headers));

        // Without an executor, supplyAsync runs this blocking work on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> {
            HttpsURLConnection conn = null;
            try {
                // Only a non-empty body opens the output stream, and data must not be null because
                // isEmpty is called on it.
                boolean doOutput = !data.isEmpty();
                URL url = new URL(baseUrl + method);
                // baseUrl must be an https URL; otherwise this cast throws a ClassCastException,
                // which bypasses the IOException handler and reaches the callbacks through
                // onIoException.
                conn = (HttpsURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(doOutput);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }

                conn.setReadTimeout(timeoutInMs);
                conn.setConnectTimeout(timeoutInMs);
                conn.setRequestMethod(requestMethod);
                // Headers, timeouts and the verb are all set before connect, because they cannot
                // be changed once the connection is open.
                conn.connect();

                if (doOutput) {
                    try (DataOutputStream output = new DataOutputStream(conn.getOutputStream())) {
                        byte[] utf8data = data.getBytes(StandardCharsets.UTF_8);
                        output.write(utf8data);
                        output.flush();
                    }
                }

                int responseCode = conn.getResponseCode();
                log.debug(MessageFormat.format("Response code {0} for call to {1}", responseCode, method));

                // Codes 200 to 399 count as success, so a 3xx that is not followed is read as a
                // normal body. A 404, for example, reads the error stream and throws with code 404
                // and that body.
                if (responseCode < 200 || responseCode >= 400) {
                    String errorMessage = getBody(conn, true);
                    throw new UnexpectedResponseCodeException(responseCode, errorMessage);
                }

                return getBody(conn, false);
            } catch (IOException e) {
                log.error("IOException in requestWithResponse.", e);
                // Rethrown unchecked because the supplier cannot throw checked exceptions; handOn
                // unwraps it again.
                throw new RuntimeException(e);
            } finally {
                // Runs on success and on every failure, after any body has already been read into
                // a string.
                if (conn != null) {
                    //close all streams and disconnect HTTP connection
                    conn.disconnect();
                }
            }
        });
    }

    protected String getBody(HttpURLConnection connection, boolean isError) throws IOException {
        try (InputStream stream = isError ? connection.getErrorStream() : connection.getInputStream()) {
            // The reader uses the platform default charset, while request bodies are written as
            // UTF-8.
            try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(stream))) {
                StringBuilder responseStrBuilder = new StringBuilder();

                String inputStr;
                // readLine strips line endings, so each line is re-terminated with '\n': a body of
                // "ok" comes back as "ok\n", and an empty body comes back as an empty string.
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr).append('\n');
                }

                log.debug("Processed response. Is error: " + isError + "\nResponse from server: " + responseStrBuilder);
                return responseStrBuilder.toString();
            }
        }
    }

    /**
     * A response code outside 200 to 399, with the error body the server sent.
     */
    static class UnexpectedResponseCodeException extends IOException {
        /**
         * Kept as separate fields so that handOn can pass the status code and the error body to
         * the callbacks separately.
         */
        final int responseCode;
        final String body;

        UnexpectedResponseCodeException(int responseCode, String body) {
            super("Unexpected response code: " + responseCode + " with body: " + body);
            this.responseCode = responseCode;
            this.body = body;
        }
    }
}
