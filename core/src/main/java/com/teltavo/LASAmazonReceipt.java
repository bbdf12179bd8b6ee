/*
 * Holds an Amazon purchase receipt as a user id and a receipt id, and writes them to JSON as a
 * receipt subtype whose provider name is Amazon.
 */
package com.teltavo;

import org.json.JSONException;
import org.json.JSONObject;

public class LASAmazonReceipt extends LASReceipt {
    private String userId;
    private String receiptId;

    public LASAmazonReceipt() {
        super();
    }

    public LASAmazonReceipt(String userId, String receiptId) {
        this.userId = userId;
        this.receiptId = receiptId;
    }

    /**
     * Produces {"userId":...,"receiptId":...}; org.json's put removes the key when the value is
     * null, so an unset field is left out.
     */
    @Override
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("receiptId", receiptId);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    @Override String getProviderName() {
        return "Amazon";
    }


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }
}
