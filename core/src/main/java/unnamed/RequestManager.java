/*
 * Sends commands over one shared Volley RequestQueue, turning each AbstractCommand into an object,
 * array or no-content request. The command supplies the method through getTimeoutDefault, the URL
 * through getMethodName, the body through getEndpoint, plus headers, retry settings and a wait
 * timeout. A timeout of zero or more makes the caller block on a RequestFuture and calls the
 * listeners on the calling thread, while a negative one hands the listeners to Volley for
 * asynchronous delivery. init must run with a Context before any request is enqueued. Failures
 * caught while waiting are unwrapped in handleError before they reach the error listener.
 */
package unnamed;

import android.content.Context;

import com.teltavo.LASLog;
import com.teltavo.TestUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {

    private static final String TAG = RequestManager.class.getName();

    /**
     * Created eagerly, and getInstance always returns this one object. The queue and logger
     * therefore belong to this single instance.
     */
    private static final RequestManager instance = new RequestManager();

    /**
     * Stays null until initQueue runs, and after that it is never replaced.
     */
    private RequestQueue queue;
    private RequestLogger logger = new RequestLogger();

    RequestManager() {
    } // Singleton

    public static RequestManager getInstance() {
        return instance;
    }

    /**
     * Only the first Context creates the queue, and later calls leave the existing queue in place.
     */
    void initQueue(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
    }

    public static void init(Context context) {
        getInstance().initQueue(context);
    }

    private void applyRetryPolicy(Request<?> request, int timeout, int retryCount) {
        // DefaultRetryPolicy takes the initial timeout in milliseconds, the maximum number of
        // retries and a backoff multiplier. With 1.0, Volley adds the current timeout to itself on
        // each retry, so 5000 ms with 2 retries tries at 5000, 10000 and 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, retryCount, 1.0F));
    }

    private void enqueue(Request<?> request) {
        // When dummy requests are enabled, the request is dropped without being sent. A blocking
        // caller then waits on its future until its timeout, or without end when the timeout is 0.
        if (TestUtils.isDummyRequestEnabled()) {
            return;
        }
        // Requires init to have created the queue, since the queue is null before that.
        queue.add(request);
    }

    public boolean requestJsonObject(final AbstractCommand command,
                                     final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {
        // Logging happens before the request is built, so it runs even for requests that are later
        // dropped.
        logger.logRequest(command);

        Request<JSONObject> request;

        RequestFuture<JSONObject> future = null;
        // A timeout of 0 or more selects blocking mode, where the future serves as both Volley
        // listeners and the caller's listeners are called from this thread after the wait. A
        // negative timeout passes the caller's listeners straight to Volley, which calls them
        // later on its delivery thread.
        if (command.getTimeoutMillis() >= 0) {
            future = RequestFuture.newFuture();
            request = newObjectRequest(command, future, future);
        } else {
            request = newObjectRequest(command, responseListener, errorListener);
        }
        // The connect timeout and retry count from the command apply in both modes, separately
        // from the wait timeout.
        applyRetryPolicy(request, command.getConnectTimeout(), command.getRetryCount());

        enqueue(request);

        if (future != null) {
            // 0 means waiting with no limit. A positive value bounds the wait in milliseconds, so
            // 3000 gives up after three seconds with a TimeoutException that handleError reports.
            if (command.getTimeoutMillis() == 0) {
                try {
                    // In blocking mode responseListener is called without a null check, whereas
                    // handleError accepts a null errorListener.
                    responseListener.onResponse(future.get());
                } catch (ExecutionException e) {// API error,
                    // or exception when
                    // parsing,
                    // simply notify
                    // error listener
                    handleError(e, errorListener);
                } catch (InterruptedException e) {
                    handleError(e, errorListener);
                }
            } else {
                try {
                    responseListener.onResponse(future.get(command.getTimeoutMillis(), TimeUnit.MILLISECONDS));
                } catch (ExecutionException e) {// API error,
                    // or exception when
                    // parsing,
                    // simply notify
                    // error listener
                    handleError(e, errorListener);
                } catch (InterruptedException e) {
                    handleError(e, errorListener);
                } catch (TimeoutException e) {
                    handleError(e, errorListener);
                }
            }
        }

        // Returns true in every case, whether the request succeeded, failed or was dropped.
        // Outcomes are reported only through the listeners.
        return true;
    }

    /**
     * Same flow as requestJsonObject, except that the response body is parsed as a JSONArray.
     */
    public boolean requestJsonArray(final AbstractCommand command,
                                    final Response.Listener<JSONArray> responseListener, final Response.ErrorListener errorListener) {
        logger.logRequest(command);

        Request<JSONArray> request;

        RequestFuture<JSONArray> future = null;
        if (command.getTimeoutMillis() >= 0) {
            future = RequestFuture.newFuture();
            request = newArrayRequest(command, future, future);
        } else {
            request = newArrayRequest(command, responseListener, errorListener);
        }
        applyRetryPolicy(request, command.getConnectTimeout(), command.getRetryCount());

        enqueue(request);

        if (future != null) {
            if (command.getTimeoutMillis() == 0) {
                try {
                    responseListener.onResponse(future.get());
                } catch (ExecutionException e) {// API error,
                    // or exception when
                    // parsing,
                    // simply notify
                    // error listener
                    handleError(e, errorListener);
                } catch (InterruptedException e) {
                    handleError(e, errorListener);
                }
            } else {
                try {
                    responseListener.onResponse(future.get(command.getTimeoutMillis(), TimeUnit.MILLISECONDS));
                } catch (ExecutionException e) {// API error,
                    // or exception when
                    // parsing,
                    // simply notify
                    // error listener
                    handleError(e, errorListener);
                } catch (InterruptedException e) {
                    handleError(e, errorListener);
                } catch (TimeoutException e) {
                    handleError(e, errorListener);
                }
            }
        }

        return true;
    }

    /**
     * Interface for void task
     */
    public boolean requestVoid(final AbstractCommand command,
                               final Response.Listener<Void> responseListener, final Response.ErrorListener errorListener) {
        // Same flow as the JSON variants, for calls whose success is an empty 204 response. A
        // successful call passes null to the response listener.
        logger.logRequest(command);

        Request<Void> request;

        RequestFuture<Void> future = null;
        if (command.getTimeoutMillis() >= 0) {
            future = RequestFuture.newFuture();
            request = newVoidRequest(command, future, future);
        } else {
            request = newVoidRequest(command, responseListener, errorListener);
        }
        applyRetryPolicy(request, command.getConnectTimeout(), command.getRetryCount());

        enqueue(request);

        if (future != null) {
            if (command.getTimeoutMillis() == 0) {
                try {
                    responseListener.onResponse(future.get());
                } catch (ExecutionException e) {// API error,
                    // or exception when
                    // parsing,
                    // simply notify
                    // error listener
                    handleError(e, errorListener);
                } catch (InterruptedException e) {
                    handleError(e, errorListener);
                }
            } else {
                try {
                    responseListener.onResponse(future.get(command.getTimeoutMillis(), TimeUnit.MILLISECONDS));
                } catch (ExecutionException e) {// API error,
                    // or exception when
                    // parsing,
                    // simply notify
                    // error listener
                    handleError(e, errorListener);
                } catch (InterruptedException e) {
                    handleError(e, errorListener);
                } catch (TimeoutException e) {
                    handleError(e, errorListener);
                }
            }
        }

        return true;
    }

    /**
     * Returns an anonymous subclass so headers are built for each request. The command's headers
     * are added to Volley's base headers, and then TestUtils adds its auth headers to the same
     * map.
     */
    ArrayRequest newArrayRequest(final AbstractCommand command,
                                        Response.Listener<JSONArray> responseListener, Response.ErrorListener errorListener) {
        return new ArrayRequest(command, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = command.addHeaders(super.getHeaders());
                TestUtils.addAuthHeaders(headers);
                return headers;
            }
        };
    }

    /**
     * Object counterpart of newArrayRequest with the same header chain.
     */
    ObjectRequest newObjectRequest(final AbstractCommand command,
                                          Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        return new ObjectRequest(command, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = command.addHeaders(super.getHeaders());
                TestUtils.addAuthHeaders(headers);
                return headers;
            }

        };
    }

    Request<Void> newVoidRequest(final AbstractCommand command,
                                        final Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // getTimeoutDefault supplies the method and getMethodName the URL, and no request body is
        // sent.
        return new Request<Void>(command.getTimeoutDefault(),
                command.getMethodName(), errorListener) {

            @Override
            protected Response<Void> parseNetworkResponse(NetworkResponse response) {
                // Only HTTP 204 counts as success. Any other status, including 200 with a body,
                // becomes a ParseError that reaches the error listener.
                if (response.statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    return Response.success(null,
                            HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    return Response.error(new ParseError(response));
                }
            }

            @Override
            protected void deliverResponse(Void response) {
                // In blocking mode listener is the future, which completes with null.
                notifyListener(response);
            }

            protected void notifyListener(Void response) {
                listener.onResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = command.addHeaders(super.getHeaders());
                TestUtils.addAuthHeaders(headers);
                return headers;
            }
        };
    }

    /**
     * Decodes the whole response body as UTF-8 and then parses it as a JSON array. Either failure
     * becomes a ParseError, which a blocking caller sees through an ExecutionException.
     */
    class ArrayRequest extends JsonRequest<JSONArray> {
        public ArrayRequest(int method, String url, String requestBody,
                            Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            super(method, url, requestBody, listener, errorListener);
        }

        /**
         * Maps the command onto Volley's arguments: getTimeoutDefault gives the method,
         * getMethodName the URL and getEndpoint the request body.
         */
        public ArrayRequest(final AbstractCommand command,
                            Response.Listener<JSONArray> responseListener, Response.ErrorListener errorListener) {
            this(command.getTimeoutDefault(), command.getMethodName(), command.getEndpoint(),
                    responseListener, errorListener);
        }

        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString = new String(response.data, "UTF-8");
                return Response.success(new JSONArray(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }

    /**
     * Parses the body the same way as ArrayRequest but expects a JSON object, so an array or an
     * empty body yields a ParseError.
     */
    class ObjectRequest extends JsonRequest<JSONObject> {
        public ObjectRequest(int method, String url, String requestBody,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, requestBody, listener, errorListener);
        }

        /**
         * Same argument mapping from the command as in ArrayRequest.
         */
        public ObjectRequest(final AbstractCommand command,
                             Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
            this(command.getTimeoutDefault(), command.getMethodName(), command.getEndpoint(),
                    responseListener, errorListener);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString = new String(response.data, "UTF-8");
                return Response.success(new JSONObject(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }

    /**
     * Writes a debug trace of each request, with the URL shortened and secret values masked before
     * anything is logged.
     */
    static class RequestLogger {
        private RequestLogger() {
        }

        void logRequest(AbstractCommand command) {
            // The URL goes to the debug logger, while the method code and the body go through
            // LASLog.d.
            LASLog.debugLogger.debug(TAG, "[Url] " + describeUrl(command.getMethodName()));
            LASLog.d(TAG, "[Method] " + describeMethod(command.getTimeoutDefault()));
            LASLog.d(TAG, "[Params] " + describeParams(command.getEndpoint()));
        }

        // The query string may carry credentials, so it is left out of the log
        String describeUrl(String url) {
            if (url == null) {
                return null;
            }
            // For "a/b?x=1" the result is "a/b", and a URL without '?' is returned unchanged.
            int queryStart = url.indexOf('?');
            return queryStart < 0 ? url : url.substring(0, queryStart);
        }

        // Masks password and key values in the logged request body
        String describeParams(String params) {
            if (params == null) {
                return "Empty Params";
            }
            // Group 1 keeps the quoted key, the colon and any spaces, and the whole quoted string
            // value, escaped quotes included, is replaced by "***". So "password": "a\"b" becomes
            // "password": "***", while non-string values and other keys are left as they are.
            return params.replaceAll("(\"(?:password|masterKey)\"\\s*:\\s*)\"(?:[^\"\\\\]|\\\\.)*\"", "$1\"***\"");
        }

        String describeMethod(int commandMethod) {
            // Volley's Method constants are ints, so any other value, such as PATCH, is logged as
            // Unexpected Method.
            switch (commandMethod) {
                case Request.Method.GET:
                    return "GET";
                case Request.Method.POST:
                    return "POST";
                case Request.Method.PUT:
                    return "PUT";
                case Request.Method.DELETE:
                    return "DELETE";

                default:
                    return "Unexpected Method";
            }
        }
    }

    /**
     * Waiting on a future wraps Volley's failure in an ExecutionException, so the cause is
     * examined first.
     */
    private void handleError(Exception e, final Response.ErrorListener errorListener) {
        // A ServerError is rebuilt as a plain VolleyError around its network response, but only
        // when that response has body data. A ServerError without data reaches no listener.
        if (e.getCause() instanceof ServerError) {
            ServerError error = (ServerError) e.getCause();
            if (error.networkResponse.data != null) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(new VolleyError(error.networkResponse));
                }
            }
        } else if (e.getCause() instanceof VolleyError) {
            if (errorListener != null) {
                errorListener.onErrorResponse((VolleyError) e.getCause());
            }
        } else {
            // A timeout or an interrupted wait fails the request too
            LASLog.e(TAG, "", e);
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that was cleared when the InterruptedException was
                // thrown, so code higher up on this thread can still see it.
                Thread.currentThread().interrupt();
            }
            if (errorListener != null) {
                // A TimeoutException becomes Volley's TimeoutError so listeners can tell it apart
                // by type. Anything else is wrapped as a generic VolleyError.
                errorListener.onErrorResponse(e instanceof TimeoutException ? new TimeoutError() : new VolleyError(e));
            }
        }
    }
}
