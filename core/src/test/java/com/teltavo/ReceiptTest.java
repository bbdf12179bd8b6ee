package com.teltavo;

import static org.junit.Assert.assertEquals;

import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;

import org.junit.Test;

import unnamed.ReceiptRequest;

/** J20: receipt verification (the billing stand-in answers unpaid unless the test marks a receipt paid). */
public class ReceiptTest extends SdkTestBase {

    static Result<Void> verify(LASReceipt receipt) {
        final Result<Void> r = new Result<>();
        new ReceiptRequest(receipt).execute2(new LASCallback<Void>() {
            @Override
            public void internalDone(Void result, LASException e) {
                r.set(result, e);
            }
        });
        return r;
    }

    @Test
    public void receiptsAreVerifiedOnlyWhenPaid() {
        LASGooglePlayReceipt play = new LASGooglePlayReceipt();
        play.setToken("play-token");
        play.setProductId("coins100");
        play.setOrderId("order-1");
        play.setPurchaseTime(1700000000000L);
        // The receipt is marked paid before the first request, so get() must return without an
        // error.
        server.markReceiptPaid("play-token");
        verify(play).get();

        LASAmazonReceipt amazon = new LASAmazonReceipt("amazon-user", "amazon-receipt");
        // While unpaid, the Amazon receipt fails with code -1. After it is marked paid, the same
        // receipt object verifies.
        assertEquals(-1, verify(amazon).error().getCode());
        server.markReceiptPaid("amazon-receipt");
        verify(amazon).get();
    }
}
