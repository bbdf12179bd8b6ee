/*
 * Keeps ad-tracking events in a disk cache and sends them in batches. trackAd writes each JSON
 * event as one cache file. The single instance, registered in the static initializer, handles each
 * event from LASConfig's eventually job: it reads up to a batch of files, sends each one as an
 * AdRequest, and deletes it once the server answers. The listener is registered only when the
 * class is first initialized, for example by the first call to trackAd or getCache, so no events
 * are sent before that.
 */
package com.teltavo;

import android.text.TextUtils;

import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teltavo.utils.FileHandles;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestManager;
import unnamed.AbstractCommand;
import unnamed.DiskCache;
import unnamed.AdRequest;

public class AdTrackEvent extends EventAdapter {
    /**
     * Shared state: trackAd writes files into this cache and onEvent reads them back and deletes
     * them.
     */
    private static DiskCache cache = new DiskCache(LASConfig.getCacheFileHandle("AdAnalyticsCache"), 2097152, 500);
    private static final String TAG = AdTrackEvent.class.getName();

    static{
        // Runs once, when the class is initialized, so exactly one instance listens.
        LASConfig.getEventuallyJob().addListener(new AdTrackEvent());
    }
    /**
     * Private, so the instance registered above is the only one.
     */
    private AdTrackEvent(){

    }

    /**
     * Returns null for a missing file, empty content or text that is not a JSON object; onEvent
     * treats null as unreadable and deletes the file.
     */
    private static JSONObject readJsonFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        LASLog.debugLogger.debug(TAG, "[Load]" + file.getName());
        FileHandles.FileHandle handler = FileHandles.absolute(file);
        String str = handler.readString();
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(str);
        } catch (JSONException e) {
            LASLog.e(TAG, "encode json error");
            return null;
        }
        return json;
    }



    @Override
    public void onEvent(Object data) {
        // Asks the cache for a batch of 50 files; anything left over waits for a later event.
        List<File> list = cache.getFiles(50);
        if(list==null||list.isEmpty()){
            return;
        }
        for (final File file : list) {
            // A missing file ends the pass; the remaining files wait for the next event. An
            // unreadable one is removed, so that it holds back no later file.
            if (file == null || !file.exists()) {
                break;
            }
            JSONObject json = readJsonFile(file);
            if (json == null) {
                cache.deleteRecursively(file);
                continue;
            }
            final AbstractCommand request = new AdRequest(json);
            request.withLongTimeout();
            // One send per file; the long timeout makes each wait for its answer on this thread.
            RequestManager.getInstance().requestJsonObject(request, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // The file is removed once the server answers, whether parseResponse accepts
                    // the reply or not. Network errors keep the file for a later attempt.
                    try {
                        request.parseResponse(jsonObject);
                        LASLog.debugLogger.debug(TAG, "send adTrack successfully");
                        cache.deleteRecursively(file);
                    } catch (LASException e) {
                        LASLog.e(TAG, e.getMessage());
                        LASLog.debugLogger.debug(TAG, "fail to send adTrack");
                        cache.deleteRecursively(file);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LASLog.debugLogger.debug(TAG, "fail to send adTrack");
                    LASLog.e(TAG, LASExceptionHandler.volleyError(volleyError).getMessage());
                }
            });
        }
    }

    /**
     * Only stores the event; it is sent the next time the eventually job fires. The data must be
     * non-null because it is turned into a string.
     */
    public static void trackAd(JSONObject data) {
        saveEvent("TrackAd", data);

    }

    /**
     * Returns the file that cache.put produced; trackAd does not use it.
     */
    private static File saveEvent(String name, JSONObject data) {
        ILASCache.Entry entry = buildEntry(name, data);
        return cache.put(entry);

    }

    private static ILASCache.Entry buildEntry(String tag, JSONObject data) {

        // Tags the entry with the event name and the version string "2.0".
        ILASCache.Entry entry = ILASCache.Entry.createEntry(tag, "2.0");
        entry.mData = data.toString();
        return entry;

    }

    public static String getTag() {
        return TAG;
    }

    public static DiskCache getCache() {
        return cache;
    }
}
