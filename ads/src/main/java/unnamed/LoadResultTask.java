package unnamed;

import com.teltavo.AdRequestCallback;
import com.teltavo.LASCreative;
import com.teltavo.LASInterstitial;
import com.teltavo.LASLog;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;

/**
 * Handles one ad request result: it filters out installed apps, retries or reports not-found,
 * reports any other error, or downloads both images and marks the interstitial ready. It sleeps and downloads on its own
 * thread, so it must stay off the main thread.
 */
public class LoadResultTask implements Runnable {

    final LASException exception;
    final LASCreative creative;
    final AdRequestCallback loadCallback;

    public LoadResultTask(AdRequestCallback loadCallback, LASException exception, LASCreative creative) {
        this.loadCallback = loadCallback;
        this.exception = exception;
        this.creative = creative;
    }

    @Override
    public void run() {
        LASException error = this.exception;
        if (error == null) {

            boolean exist = false;
            // Filter values other than 0 and 1 leave exist false, the same as -1.
            switch (LASInterstitial.getFilterMode(loadCallback.interstitial)) {
                case 0:
                    exist = LASInterstitial.isPackageInstalled(creative);
                    break;
                case 1:
                    exist = LASInterstitial.isUrlSchemaInstalled(creative);
                    break;
                case -1:
                    // disabled filter
                    // do nothing.
                    break;
            }

            // A creative for an app that is already installed is turned into a notMatched error
            // instead of being shown.
            if (exist) {
                error = LASExceptionHandler.notMatched();
            }
        }

        if (error != null) {

            // advertisement not found: none served (101) or only installed apps' (10001); any
            // other error is reported at once, without retrying
            boolean notFound = error.getCode() == 10001 || error.getCode() == 101;
            if (notFound) {
                LASLog.w(LASInterstitial.getTag(), "advertisement not found for showing");
            }

            // -1 means load once, without retrying
            if (notFound && loadCallback.interval != -1) {
                try {
                    // Blocks this thread for the whole interval before requesting again. An
                    // interrupt only cuts the wait short.
                    Thread.sleep(loadCallback.interval);
                } catch (InterruptedException e) {
                    // ignore
                }
                LASInterstitial.loadAd(loadCallback.interstitial, loadCallback.interval);
            } else {

                if (LASInterstitial.isDestroyed(loadCallback.interstitial)) {
                    return;
                }

                final LASException failure = error;
                LASInterstitial.getHandler(loadCallback.interstitial).post(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked on the main thread because destroy or a null callback may
                        // come between posting and running.
                        if (LASInterstitial.isDestroyed(loadCallback.interstitial)
                                || LASInterstitial.getCallback(loadCallback.interstitial) == null) {
                            return;
                        }

                        LASInterstitial.getCallback(loadCallback.interstitial).onFailed(failure);
                    }
                });

            }
            return;
        }

        // cache portrait image
        LASInterstitial.download(loadCallback.interstitial,
                creative.getMediaLarge(), LASInterstitial.getPortCache(loadCallback.interstitial));

        // cache landscape image
        LASInterstitial.download(loadCallback.interstitial,
                creative.getMediaMedium(), LASInterstitial.getLandCache(loadCallback.interstitial));

        // Checked after both downloads, which can each take up to the connect plus read timeouts.
        if (LASInterstitial.isDestroyed(loadCallback.interstitial)) {
            return;
        }

        LASInterstitial.setReady(loadCallback.interstitial, true);
        LASInterstitial.setCreative(loadCallback.interstitial, creative);

        LASLog.i(LASInterstitial.getTag(), "advertisement is ready for showing");

        if (LASInterstitial.getCallback(loadCallback.interstitial) != null) {
            LASInterstitial.getHandler(loadCallback.interstitial).post(new Runnable() {
                @Override
                public void run() {
                    // Rechecked, as on the failure path: the callback may be cleared before this runs
                    if (LASInterstitial.isDestroyed(loadCallback.interstitial)
                            || LASInterstitial.getCallback(loadCallback.interstitial) == null) {
                        return;
                    }

                    LASInterstitial.getCallback(loadCallback.interstitial).onLoaded();
                }
            });
        }

    }

}
