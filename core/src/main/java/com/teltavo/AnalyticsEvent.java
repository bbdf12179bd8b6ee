/*
 * Queues analytics records on disk and uploads them in batches. The track methods wrap each record
 * in a cache entry named by its kind and store it in one static disk cache. When onEvent runs,
 * cached files are fetched, grouped by kind into a single payload by buildPayload, and sent
 * through the request manager with a long timeout. The batch is deleted after a successful reply
 * or a 400 error; any other failure leaves the files in the cache.
 */
package com.teltavo;

import android.util.Log;

import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teltavo.utils.FileHandles;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AbstractCommand;
import unnamed.CommandAnalytics;
import unnamed.DiskCache;
import unnamed.RequestManager;
import unnamed.SessionRequestParams;

/**
 * Analytics
 *
 */
public class AnalyticsEvent extends EventAdapter {
    private static final String TAG = AnalyticsEvent.class.getName();
    /**
     * Shared by all instances and static methods, so clearCache, the track methods and the upload
     * all work on this one store.
     */
    private static DiskCache cache = new DiskCache(LASConfig.getFileHandle("AnalyticsCache"),
                                                   5 * 1024 * 1024,
                                                   500);

    /**
     * Empties the shared store, which also drops records that have not been uploaded yet.
     */
    static void clearCache() {
        cache.clear();
    }


    /**
     * Builds one request body from cached files, grouped by kind. Returns null for null or empty
     * input. A file that does not read as JSON is left out, and is deleted with the batch.
     */
    private static JSONObject buildPayload(List<File> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }

        JSONArray newUsers = new JSONArray();
        JSONArray sessions = new JSONArray();
        JSONArray pages = new JSONArray();
        JSONArray events = new JSONArray();

        SessionRequestParams sessionRequestParam = new SessionRequestParams();
        for (File file : files) {
            LASLog.debugLogger.debug(TAG, "[Load]" + file.getName());
            JSONObject json = FileHandles.absolute(file).readJSONObject();
            if (json == null) {
                continue;
            }
            // The kind is found by a substring test on the file name, in this order, so a name
            // containing both Session and PageView counts as a session. A name matching none of
            // the four is read but left out of the payload.
            if (file.getName().contains("Session")) {
                sessionRequestParam.addUserCreateTime(json);
                sessions.put(json);
                continue;
            }

            if (file.getName().contains("NewUser")) {
                newUsers.put(json);
                continue;
            }

            if (file.getName().contains("customEvent")) {
                events.put(json);
                continue;
            }
            if (file.getName().contains("PageView")) {
                pages.put(json);
            }

        }
        // Only kinds with at least one record get a key, so a batch of page views alone yields
        // {"PageView":[...]}; if no file parsed, the result is an empty object, not null.
        JSONObject requestStat = new JSONObject();
        if (newUsers.length() > 0) {
            try {
                requestStat.put("NewUser", newUsers);
            } catch (JSONException e) {
                LASLog.e(TAG, "encode new users error");
            }
        }
        if (sessions.length() > 0) {
            try {
                requestStat.put("Session", sessions);
            } catch (JSONException e) {
                LASLog.e(TAG, "encode sessions error");
            }
        }
        if (pages.length() > 0) {
            try {
                requestStat.put("PageView", pages);
            } catch (JSONException e) {
                LASLog.e(TAG, "encode pages error");
            }
        }
        if (events.length() > 0) {
            try {
                requestStat.put("customEvent", events);
            } catch (JSONException e) {
                LASLog.e(TAG, "encode events error");
            }
        }

        return requestStat;
    }

    /**
     * All four track methods discard the returned file.
     */
    private static File cacheEvent(String kind, JSONObject message) {

        ILASCache.Entry entryEvent = toEntry(kind, message);
        return cache.put(entryEvent);
    }

    /**
     * The record is cached before the debug trace, so the trace has no effect on what is stored.
     */
    public static void trackPageView(JSONObject eventMeta) {
        cacheEvent("PageView", eventMeta);
        // Debug-only trace for records that carry a duration: url and referer are printed as a
        // flow, with two fixed marker values shown as start and end.
        if (LASLog.debugEnabled && eventMeta.has("duration")) {
            String last = eventMeta.optString("url");
            String next = eventMeta.optString("referer");
            if ("21a9dc9376034b8a9326aae32dd99e6e".equals(last)) {
                last = "start";
            }
            if ("8cf1f64d97224f6eba3867b57822f528".equals(next)) {
                next = "end";
            }
            // Prints only the last three characters of the session id, so the id must be at least
            // three characters long or substring throws.
            Log.d("[TEST]", "[page]"
                                 + " sessionId:=" + eventMeta.optString("sessionId").substring(eventMeta.optString("sessionId").length() - 3)
                                 + ", duration:=" + eventMeta.optString("duration")
                                 + ", flow:=(" + last + " -> " + next + ")");
        }

    }

    static void trackCustomEvent(JSONObject eventMeta) {
        cacheEvent("customEvent", eventMeta);
    }

    public static void trackSession(JSONObject eventMeta) {
        cacheEvent("Session", eventMeta);
        if (LASLog.debugEnabled && eventMeta.has("duration")) {
            Log.d("[TEST]", "[session]" + " sessionId:=" + eventMeta.optString("sessionId").substring(eventMeta.optString("sessionId").length() - 3)
                                 + ", duration:=" + eventMeta.optString("duration"));
        }
    }

    static void trackNewUser(JSONObject eventMeta) {
        cacheEvent("NewUser", eventMeta);
    }

    /**
     * Entries get the kind as their op, version "2.0" and no condition or tag; the record is
     * stored as JSON text in mData.
     */
    private static ILASCache.Entry toEntry(String kind, JSONObject message) {
        ILASCache.Entry entry = ILASCache.Entry.createEntry(kind, "2.0", null, null);


        entry.mData = message.toString();

        return entry;
    }

    @Override
    public void onEvent(Object data) {
        // Asks the cache for files with a limit of 50; no files means there is nothing to send.
        final List<File> files = cache.getFiles(50);
        if (files == null || files.isEmpty()) {
            return;
        }

        JSONObject payload = buildPayload(files);
        if (payload == null) {
            return;
        }

        // The command is kept final so the response listener can call its parseResponse on the
        // reply.
        final AbstractCommand command = new CommandAnalytics(null, payload);
        command.withLongTimeout();
        RequestManager.getInstance().requestJsonObject(command, new Response.Listener<JSONObject>() {
            public void handleResponse(JSONObject response) {
                try {
                    // parseResponse throws LASException for an error reply, so reaching the delete
                    // means the server accepted the batch.
                    command.parseResponse(response);
                    LASLog.debugLogger.debug(getTag(), "send analytics successfully");
                    getCache().deleteFiles(files);
                } catch (LASException e) {
                    LASLog.debugLogger.debug(getTag(), "fail to send analytics");
                    LASLog.debugLogger.error(getTag(), e.getMessage());
                    // A 400 rejects the batch itself, so resending it would fail the same way and
                    // it is dropped; any other code leaves the files for a later onEvent.
                    if (e.getCode() == 400) {
                        LASLog.debugLogger.debug(getTag(), "fail to send analytics because 400");
                        getCache().deleteFiles(files);
                    }
                }
            }


            @Override
            public void onResponse(JSONObject object) {
                handleResponse(object);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Transport failures are only logged, and the files stay in the cache.
                LASLog.debugLogger.debug(getTag(), "fail to send analytics");
                LASLog.debugLogger.error(getTag(), LASExceptionHandler.volleyError(error).getMessage());

            }
        });
    }

    public static String getTag() {
        return TAG;
    }

    public static DiskCache getCache() {
        return cache;
    }
}
