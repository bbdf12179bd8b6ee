package com.teltavo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.DeviceInfo;
import com.teltavo.utils.FileHandles;
import com.teltavo.utils.FileUtils;
import com.teltavo.utils.ManifestInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads one interstitial creative at a time, caches its portrait and landscape images, and shows
 * it in a dialog. Load results and download failures reach the callback through a Handler on the
 * main looper.
 */
public class LASInterstitial {

    private static final String TAG = LASInterstitial.class.getName();
    /**
     * Retry interval in milliseconds (20 s) for load(). It is also used for the reload after every
     * dialog dismissal.
     */
    public static final int DEFAULT_INTERVAL = 20 * 1000;

    /**
     * The {@link Activity} of LASInterstitial.
     */
    private Activity activity;

    /**
     * The {@link InterstitialCallback}.
     */
    private InterstitialCallback callback;

    /**
     * The {@link FileHandles.FileHandle} for portrait mode image.
     */
    private FileHandles.FileHandle portCache;

    /**
     * The {@link FileHandles.FileHandle} for landscape mode image.
     */
    private FileHandles.FileHandle landCache;

    private String national;
    private String language;

    /**
     * Determine that advertisement is ready to use.
     */
    private volatile boolean ready;

    /**
     * Determine that LASInterstitial is destroyed.
     */
    private volatile boolean destroyed;

    /**
     * Replaced by the constructor. Only an argument of exactly 0 selects 15 s; a negative value is
     * kept as given.
     */
    private int connectTimeout = 15 * 1000;
    private int readTimeout = 15 * 1000;

    /**
     * The main thread {@link Handler}.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The {@link ExecutorService}.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Set only after a load has finished its downloads, and null before the first one. A new load
     * keeps the previous creative until it is replaced.
     */
    private LASCreative creative;

    /**
     * 0 drops creatives whose app store id is an installed package, 1 drops those whose URL schema
     * an installed app declares, and -1 keeps all. Any other value acts like -1.
     */
    private int filterMode;

    public LASInterstitial(Activity activity) {
        this(activity, null);
    }
    /**
     * Create a new instance for the specified activity with callback.
     * @param activity - the parent activity.
     * @param callback - the callback.
     */
    public LASInterstitial(Activity activity, InterstitialCallback callback) {
        this(activity, callback, 0, 0);
    }

    /**
     * Create a new instance for the specified activity with callback,
     * connect-timeout and read-timeout configuration.
     * @param activity - the parent activity.
     * @param callback - the callback.
     * @param connectTimeout - the connect timeout in milliseconds.
     * @param readTimeout - the read timeout in milliseconds.
     */
    public LASInterstitial(Activity activity, InterstitialCallback callback,
                    int connectTimeout, int readTimeout) {
        this(activity, callback, connectTimeout, readTimeout, null, null, 0);
    }

    /**
     * Create a new instance with full configuration.
     * @param activity - the parent activity.
     * @param callback - the callback.
     * @param connectTimeout - the connect timeout in milliseconds, 0 for the default.
     * @param readTimeout - the read timeout in milliseconds, 0 for the default.
     * @param national - the national, null for the device's.
     * @param language - the language, null for the device's.
     * @param filterMode - 0 filters by package name, 1 by URL schema, -1 disables filtering.
     */
    public LASInterstitial(Activity activity, InterstitialCallback callback,
                    int connectTimeout, int readTimeout,
                    String national,
                    String language, int filterMode) {

        this.activity = activity;
        this.callback = callback;
        this.connectTimeout = (connectTimeout == 0) ? 15 * 1000 : connectTimeout;
        this.readTimeout = (readTimeout == 0) ? 15 * 1000 : readTimeout;

        // The cache name is keyed by the activity class name, so instances in the same activity
        // class use the same name.
        this.portCache = FileHandles.cache("las_port_" + activity.getClass().getName());
        // Every later access goes through the synchronizedHandle wrapper, since downloads run on
        // the executor while the dialog runs on the main thread.
        this.portCache = FileHandles.synchronizedHandle(portCache);

        this.landCache = FileHandles.cache("las_land_" + activity.getClass().getName());
        this.landCache = FileHandles.synchronizedHandle(landCache);

        // Resolved once here, so later changes to the device locale are not picked up by this
        // instance.
        this.national = (national == null) ? DeviceInfo.getNational() : national;
        this.language = (language == null) ? DeviceInfo.getLanguage() : language;
        this.filterMode = filterMode;

        ready = false;
        destroyed = false;
    }

    /**
     * Create a new LASInterstitial.Builder.
     * @param activity - the parent {@link Activity}.
     * @return The {@link Builder}.
     */
    public static Builder from(Activity activity) {
        return new Builder(activity);
    }

    /**
     * Begin to load an advertisement, retrying at the given interval while none is found.
     *
     * @param interval - the interval time in millisecond.
     */
    public void load(int interval) {
        // Values under 3000 ms are rejected. -1 (no retry) is reachable only through loadOnce.
        if (interval < 3000) {
            throw new RuntimeException("interval must larger than 3000");
        }
        loadAd(interval);
    }

    public void load() {
        loadAd(DEFAULT_INTERVAL);
    }

    public void loadOnce() {
        loadAd(-1);
    }

    /**
     * ready is cleared before every request, so isReady is false while a load is in flight, even
     * though an earlier creative may still be set.
     */
    private void loadAd(int interval) {
        ready = false;

        LASAdManager.requestAdvertisement(LASAdManager.AdType.INTERSTITIAL, national, language,
                new AdRequestCallback(this, interval));
    }

    /**
     * Show the loaded advertisement in a dialog and load the next one once it is dismissed.
     */
    public void show() {
        // Does nothing when the activity is null or finishing. creative is not checked here, and
        // it is null until the first load completes.
        if (activity != null && !activity.isFinishing()) {
            AdDialog dialog = new AdDialog(activity, creative, callback, portCache, landCache);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Every dismissal starts a retrying load with DEFAULT_INTERVAL, including for
                    // an instance that was loaded with loadOnce.
                    load();
                }
            });
            dialog.show();
        }
    }

    /**
     * Destroy the LASInterstitial and stop its background work.
     */
    public void destroy() {
        // Only sets the flag and interrupts the executor. A request already sent still delivers
        // its result, and LoadResultTask checks this flag before posting callbacks.
        destroyed = true;
        executor.shutdownNow();
    }

    /**
     * Whether the advertisement is ready to use.
     *
     * @return true if advertisement is ready to use, otherwise false.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Blocks the calling thread. On HTTP 200 the whole body is written to fileHandle. On any other
     * status, or on an IOException, onFailed is posted to the main thread and the file is not
     * written. It returns nothing either way.
     */
    private void download(String address, FileHandles.FileHandle fileHandle) {

        HttpURLConnection connection = null;
        InputStream is = null;

        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.connect();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();

                fileHandle.writeBytes(FileUtils.readBytes(is));
            } else {
                is = connection.getErrorStream();

                // The error body, if any, is read 1 KB at a time and decoded with the platform
                // default charset.
                byte[] buffer = new byte[1024];
                int len = -1;
                StringBuilder sb = new StringBuilder();
                while (is != null && (len = is.read(buffer)) > 0) {
                    sb.append(new String(buffer, 0, len));
                }

                // The server's error text becomes the exception, and the status code is attached
                // afterwards.
                final LASException exception = LASExceptionHandler.apiError(sb.toString());
                exception.setHttpStatusCode(connection.getResponseCode());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailed(exception);
                        }
                    }
                });

                return;
            }
        } catch (final IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailed(new LASException(e));
                    }
                }
            });
            return;
        } finally {
            // Close errors are ignored so that disconnect still runs.
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (IOException e) {
                // ignore
            }

            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }

    }

    /**
     * Find an installed app, other than this one, that declares the creative's URL schema.
     * The schema is read from the app's manifest, or else from the string resource
     * referenced by the <tt>descriptionRes</tt> field of its {@link ApplicationInfo}:
     * <pre>
     *     android:description="@string/URL_SCHEMA"
     * </pre>
     *
     * @param creative - the creative to check.
     * @return true if find the app in system, otherwise false.
     * @see ManifestInfo
     */
    private static boolean findUrlSchemaApp(LASCreative creative) {
        List<ApplicationInfo> applicationInfos = ManifestInfo.getApplicationInfos(LASConfig.getApplicationContext());

        String urlSchema = null;
        // A creative without a promote object never matches, even when it has a URL schema.
        if (creative != null && creative.getPromote() != null) {
            urlSchema = creative.getUrlSchema();
        }
        if (TextUtils.isEmpty(urlSchema)) {
            return false;
        }

        for (ApplicationInfo info : applicationInfos) {
            // Apps with no description resource are skipped entirely, even if their manifest
            // declares a schema.
            if (info.descriptionRes != 0) {
                try {
                    // The host app never counts as installed here.
                    if (LASConfig.getApplicationContext().getPackageName().equals(info.packageName)) {
                        continue;
                    }

                    // A package removed between listing and this call throws
                    // NameNotFoundException. It is logged and the scan continues.
                    Context context = LASConfig.getApplicationContext().createPackageContext(info.packageName,
                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                    String scheme = ManifestInfo.getUrlSchema(context);
                    if (scheme == null) {
                        scheme = context.getString(info.descriptionRes);
                    }

                    if (urlSchema.equals(scheme)) {
                        return true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    LASLog.debugLogger.logException(TAG, e);
                }
            }
        }

        return false;
    }

    /**
     * Find an installed app, other than this one, whose package name is the
     * creative's app store id.
     *
     * @param creative - the creative to check.
     * @return true if find the app in system, otherwise false.
     */
    private static boolean findPackageApp(LASCreative creative) {
        List<ApplicationInfo> applicationInfos = ManifestInfo.getApplicationInfos(LASConfig.getApplicationContext());

        String appStoreId = null;
        // As with URL schemas, a creative without a promote object never matches.
        if (creative != null && creative.getPromote() != null) {
            appStoreId = creative.getAppStoreId();
        }
        if (TextUtils.isEmpty(appStoreId)) {
            return false;
        }

        for (ApplicationInfo info : applicationInfos) {
            if (LASConfig.getApplicationContext().getPackageName().equals(info.packageName)) {
                continue;
            }

            // Exact, case-sensitive match against the package name; the host package is skipped
            // above.
            if (appStoreId.equals(info.packageName)) {
                return true;
            }
        }

        return false;
    }

    // Accessors for the load tasks that run outside this class.

    public static ExecutorService getExecutor(LASInterstitial interstitial) {
        return interstitial.executor;
    }

    public static int getFilterMode(LASInterstitial interstitial) {
        return interstitial.filterMode;
    }

    public static boolean isPackageInstalled(LASCreative creative) {
        return findPackageApp(creative);
    }

    public static boolean isUrlSchemaInstalled(LASCreative creative) {
        return findUrlSchemaApp(creative);
    }

    public static String getTag() {
        return TAG;
    }

    public static void loadAd(LASInterstitial interstitial, int interval) {
        interstitial.loadAd(interval);
    }

    public static boolean isDestroyed(LASInterstitial interstitial) {
        return interstitial.destroyed;
    }

    public static InterstitialCallback getCallback(LASInterstitial interstitial) {
        return interstitial.callback;
    }

    public static Handler getHandler(LASInterstitial interstitial) {
        return interstitial.handler;
    }

    public static FileHandles.FileHandle getPortCache(LASInterstitial interstitial) {
        return interstitial.portCache;
    }

    public static void download(LASInterstitial interstitial, String address, FileHandles.FileHandle fileHandle) {
        interstitial.download(address, fileHandle);
    }

    public static FileHandles.FileHandle getLandCache(LASInterstitial interstitial) {
        return interstitial.landCache;
    }

    /**
     * Returns the value just set, not the previous one.
     */
    public static boolean setReady(LASInterstitial interstitial, boolean ready) {
        interstitial.ready = ready;
        return ready;
    }

    public static LASCreative setCreative(LASInterstitial interstitial, LASCreative creative) {
        interstitial.creative = creative;
        return creative;
    }

    /**
     * The callback interface.
     */
    public static interface InterstitialCallback {
        /**
         * onLoaded and the load-path onFailed run on the main thread. One load can call onFailed
         * once per failed image download, which is up to twice.
         */
        void onLoaded();
        void onFailed(LASException exception);
        void onShown();
        void onCanceled();
        void onClicked();
        void onFinished(LASReward reward);
    }

    /**
     * No-op implementation so callers override only the events they need.
     */
    public static class InterstitialAdapter implements InterstitialCallback {
        @Override
        public void onLoaded() {

        }

        @Override
        public void onFailed(LASException exception) {

        }

        @Override
        public void onShown() {

        }

        @Override
        public void onCanceled() {

        }

        @Override
        public void onClicked() {

        }

        @Override
        public void onFinished(LASReward reward) {

        }
    }

    /**
     * Unset values fall back as in the full constructor: 0 timeouts become 15 s, and null national
     * or language become the device's. Filtering defaults to package name.
     */
    public static class Builder {

        private Activity activity;
        private InterstitialCallback callbackListener;
        private int connectTimeoutMs;
        private int readTimeoutMs;
        private String national;
        private String language;
        /**
         * The last filter method called wins.
         */
        private int filterMode = 0;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder callback(InterstitialCallback callback) {
            this.callbackListener = callback;
            return this;
        }

        public Builder connectTimeout(int timeoutMs) {
            this.connectTimeoutMs = timeoutMs;
            return this;
        }

        public Builder readTimeout(int timeoutMs) {
            this.readTimeoutMs = timeoutMs;
            return this;
        }

        public Builder national(String national) {
            this.national = national;
            return this;
        }

        public Builder lang(String lang) {
            this.language = lang;
            return this;
        }

        public Builder filterPackageName() {
            filterMode = 0;
            return this;
        }

        public Builder filterUrlSchema() {
            filterMode = 1;
            return this;
        }

        public Builder disableFilter() {
            filterMode = -1;
            return this;
        }

        public LASInterstitial build() {
            return new LASInterstitial(activity, callbackListener,
                    connectTimeoutMs, readTimeoutMs, national, language, filterMode);
        }
    }

}
