/*
 * Stores payment JSON objects as entries in a disk cache and uploads them in batches whenever the
 * eventually job notifies its listeners. The static initializer registers one instance as a
 * listener. `cachePayment` wraps each payment in a cache entry and writes it to disk. `onEvent`
 * reads a batch of cached files, sends them as one request, and deletes those same files once the
 * server answers. The shared static cache is the only state that links the write path and the send
 * path.
 */
package com.teltavo;

import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teltavo.utils.FileHandles;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AbstractCommand;
import unnamed.DiskCache;
import unnamed.PaymentsRequest;
import unnamed.RequestManager;

public class PaymentEvent extends EventAdapter {
    private static final String tag = PaymentEvent.class.getName();

    /**
     * The second argument works out to 2 * 1024 * 1024 = 2,097,152 (2 MiB).
     */
    private static DiskCache cache = new DiskCache(LASConfig.getFileHandle("PaymentCache"), 1024 * 1024 * 2, 500);

    // Registers a single instance so that cached payments are sent when events fire
    static {
        LASConfig.getEventuallyJob().addListener(new PaymentEvent());
    }

    private PaymentEvent() {
        super();
    }

    /**
     * Returns null for a null or empty list, and also as soon as any one file reads as null. In
     * that case no partial array is returned, so a single unreadable file out of three blocks the
     * whole batch.
     */
    private static JSONArray loadPaymentFiles(List<File> files) {
        if (files != null && !files.isEmpty()) {
            JSONArray dataArray = new JSONArray();
            JSONObject onePayment;
            // The `put` sits in the loop's update clause, so it runs only after the body has
            // checked `onePayment` for null. A null result therefore returns before it can be
            // added to the array.
            for(Iterator<File> iterator = files.iterator(); iterator.hasNext(); dataArray.put(onePayment)) {
                File paymentFile = iterator.next();
                LASLog.debugLogger.debug(tag, "[Load]" + paymentFile.getName());
                onePayment = FileHandles.absolute(paymentFile).readJSONObject();
                if(onePayment==null){
                    return null;
                }
            }

            return dataArray;
        } else {
            return null;
        }
    }

    @Override
    public void onEvent(Object data) {
        // This exact list is captured by the listeners below, so a successful response deletes
        // only the files that were actually sent.
        final List<File> files = cache.getFiles(50);
        if (files != null && !files.isEmpty()) {
            JSONArray dataArray = loadPaymentFiles(files);
            // When loading fails, nothing is sent and nothing is deleted, so the files stay in the
            // cache and are read again on the next event.
            if (dataArray != null && dataArray.length() != 0) {
                final AbstractCommand request = new PaymentsRequest(dataArray);
                request.withLongTimeout();
                RequestManager.getInstance().requestJsonObject(request, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            request.parseResponse(response);
                            LASLog.debugLogger.debug(PaymentEvent.getTag(), "send payment successfully");
                            // Deletion happens only after `parseResponse` returns normally.
                            PaymentEvent.getCache().deleteFiles(files);
                        } catch (LASException e) {
                            LASLog.debugLogger.debug(PaymentEvent.getTag(), "fail to send payment");
                            LASLog.e(PaymentEvent.getTag(), e.getMessage());
                            // Files are also dropped when parseResponse throws. Only a
                            // network-level error keeps them for a retry.
                            PaymentEvent.getCache().deleteFiles(files);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LASLog.debugLogger.debug(PaymentEvent.getTag(), "fail to send payment");
                        LASLog.e(PaymentEvent.getTag(), LASExceptionHandler.volleyError(error).getMessage());
                    }
                });
            }
        }
    }

    /**
     * Each entry is tagged "Payment" with version "2.0", and its data is the payment serialized by
     * `toString`.
     */
    static void cachePayment(JSONObject payment) {
        cacheEntry("Payment", payment);
    }

    private static File cacheEntry(String tag, JSONObject data) {
        ILASCache.Entry entry = buildEntry(tag, data);
        return cache.put(entry);
    }

    private static ILASCache.Entry buildEntry(String tag, JSONObject data) {
        ILASCache.Entry entry = ILASCache.Entry.createEntry(tag, "2.0");
        entry.mData = data.toString();
        return entry;
    }

    public static String getTag() {
        return tag;
    }

    public static DiskCache getCache() {
        return cache;
    }
}
