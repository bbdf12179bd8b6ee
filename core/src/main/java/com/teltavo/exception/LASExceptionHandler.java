/*
 * Builds the library's exceptions from fixed codes and messages. Failures reported to callers use
 * `LASException`, and misuse of the API uses unchecked exceptions. `volleyError` and `apiError`
 * derive a code and message from a server response or a Volley error.
 */
package com.teltavo.exception;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class LASExceptionHandler {
    private LASExceptionHandler() {
    }

    /**
     * Update, delete and `notFound` all use code 101 and differ only in their message.
     */
    public static LASException updateFailed() {
        return new LASException(101, "Object not found for update.");
    }

    public static LASException deleteFailed() {
        return new LASException(101, "Object not found for delete.");
    }

    public static LASException notFound() {
        return new LASException(101, "Object not found.");
    }

    public static LASException notFound(String what) {
        return new LASException(101, what+" not found.");
    }

    public static LASException notMatched() {
        return new LASException(10001, "object not matched.");
    }

    public static LASException noResponse() {
        return new LASException(-1, "no response");
    }

    public static LASException authFailed() {
        return new LASException(401,
                "Authentication failed");
    }

    public static IllegalArgumentException missingObjectId() {
        return new IllegalArgumentException("Operation is not allowed on the unsaved object.");
    }

    public static IllegalArgumentException missingClassName() {
        return new IllegalArgumentException("You must register the class before using it.");
    }

    public static RuntimeException notAuthenticated() {
        return new RuntimeException("You must signup first to do the operation.");
    }

    public static IllegalArgumentException batchOverflow() {
        return new IllegalArgumentException("Batch size is overflow.");
    }

    public static LASException batchFailed() {
        return new LASException(-1,
                "Batch operation is failed.");
    }

    public static RuntimeException batchResultSizeNotMatch() {
        return new RuntimeException("The size of results in response is not match that in request.");
    }

    public static IllegalArgumentException removeUserName() {
        return new IllegalArgumentException("Can't remove the username key.");
    }

    public static IllegalArgumentException invalidType() {
        return new IllegalArgumentException("Object type is not supported.");
    }

    public static RuntimeException parseJsonError(JSONException e) {
        return new RuntimeException("A JSONException occurred where one was not possible.");
    }

    public static RuntimeException encodeJsonError(String key, JSONException e) {
        return new RuntimeException("A JSONException occurred when encode the " + key);
    }

    /**
     * Code 124 without an HTTP status, whereas `timeoutError` uses 408 and also sets the HTTP
     * status.
     */
    public static LASException timeout(String msg) {
        return new LASException(124, msg);
    }

    /**
     * The case is chosen in this order: a JSON body, a non-JSON body, a Volley cause, a timeout,
     * then unknown. For example, status 400 with body {"errorCode":201,"errorMessage":"bad"} gives
     * code 201 with status 400. Status 500 with body "oops" and no cause gives code 500 and the
     * message "HTTP Status Code is 500". No body and a `TimeoutError` gives 408, and no body with
     * no cause otherwise gives -1 "unknown error".
     */
    public static LASException volleyError(VolleyError error) {
        LASException exception;
        if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
            // Decodes with the platform default charset.
            String response = new String(error.networkResponse.data);
            try {
                JSONObject json = new JSONObject(response);
                // `optInt` and `optString` fall back to 0 and "", so a JSON body without these
                // keys yields code 0 with an empty message.
                exception = new LASException(
                        json.optInt("errorCode"),
                        json.optString("errorMessage")
                );
                exception.setHttpStatusCode(error.networkResponse.statusCode);
            } catch (JSONException e) {
                if (error.getCause() == null) {
                    exception = new LASException(error.networkResponse.statusCode,
                            "HTTP Status Code is " + error.networkResponse.statusCode);
                    exception.setHttpStatusCode(error.networkResponse.statusCode);
                } else {
                    exception = new LASException(error.networkResponse.statusCode,
                            error.getMessage()
                    );
                    exception.setHttpStatusCode(error.networkResponse.statusCode);
                }
            }

            exception.setHttpStatusCode(error.networkResponse.statusCode);
        } else {
            if (error.getCause() == null) {
                if (error instanceof TimeoutError) {
                    exception = timeoutError();
                } else {
                    exception = new LASException(-1,
                            "unknown error");
                }
            } else {
                exception = new LASException(error.getCause());
            }
        }

        return exception;
    }

    /**
     * Unlike `volleyError`, no HTTP status is set here. A body that is not valid JSON becomes an
     * exception built from the `JSONException`.
     */
    public static LASException apiError(String response) {
        try {
            JSONObject json = new JSONObject(response);
            return new LASException(
                    json.optInt("errorCode"),
                    json.optString("errorMessage")
            );
        } catch (JSONException e) {
            return new LASException(e);
        }
    }

    public static LASException timeoutError() {
        LASException exception = new LASException(408,
                "timeout error");
        // `HTTP_CLIENT_TIMEOUT` is 408, so the error code and the HTTP status agree.
        exception.setHttpStatusCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        return exception;
    }

    public static LASException unKnownError() {
        return new LASException(-1, "unknown error");
    }

    public static RuntimeException contextNotInit() {
        return new RuntimeException("ApplicationContext is null. You must call "
                + "LASConfig.initialize(context, applicationId, clientKey) before using the LAS "
                + "library.");
    }
}
