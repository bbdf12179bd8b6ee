/*
 * Passes an interstitial's ad request result, or its error, together with this callback to a
 * LoadResultTask on the interstitial's executor, unless the interstitial was already destroyed.
 */
package com.teltavo;

import com.teltavo.callback.GetCallback;
import com.teltavo.exception.LASException;

import unnamed.LoadResultTask;

/**
 * Receives the result of an interstitial's ad request and hands it to the interstitial's executor,
 * where LoadResultTask filters, retries or downloads the images off the main thread.
 */
public class AdRequestCallback extends GetCallback<LASCreative> {
    /**
     * Public so that the LoadResultTask built from this callback can read both fields.
     */
    public final LASInterstitial interstitial;
    public final int interval;

    public AdRequestCallback(LASInterstitial interstitial, int interval) {
        this.interstitial = interstitial;
        this.interval = interval;
    }

    @Override
    public void done(LASCreative creative, LASException e) {
        // destroy shuts the executor down, so a late result is dropped.
        if (LASInterstitial.isDestroyed(interstitial)) {
            return;
        }
        LASInterstitial.getExecutor(interstitial).execute(new LoadResultTask(this, e, creative));
    }
}
