/*
 * Subclasses supply the store name and the fields; toRequestJson joins them into one body, so
 * provider "x" with fields {"a":1} gives {"provider":"x","receipt":{"a":1}}.
 */
package com.teltavo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the store receipts. A receipt is verified by sending its store's provider name and its
 * own fields (toJson) to the server.
 */
public abstract class LASReceipt {

    /**
     * The receipt's own fields.
     */
    abstract JSONObject toJson();

    /**
     * The name of the store that issued the receipt.
     */
    abstract String getProviderName();

    /**
     * The verification body: {"provider": provider name, "receipt": fields}.
     */
    public JSONObject toRequestJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("provider", getProviderName());
            json.put("receipt", toJson());
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so callers of toRequestJson handle none.
            throw new RuntimeException(e);
        }
        return json;
    }
}
