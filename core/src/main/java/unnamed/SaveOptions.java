/*
 * Supplies one shared encoder that writes nested objects as pointer JSON for callers that encode
 * objects.
 */
package unnamed;

import com.teltavo.LASObject;
import com.teltavo.exception.LASExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The encoder for save bodies, hashes and stored copies: a nested LASObject is written as a
 * pointer, {"__type":"Pointer","className":C,"objectId":id} (no objectId while it is unsaved).
 */
public final class SaveOptions implements ObjectEncoder {

    /**
     * The class holds no state, so one instance serves every caller through defaults().
     */
    private static final SaveOptions INSTANCE = new SaveOptions();

    private SaveOptions() {
    }

    public static SaveOptions defaults() {
        return INSTANCE;
    }

    @Override
    public JSONObject toJson(LASObject object) {
        JSONObject json = new JSONObject();
        try {
            json.put("__type", "Pointer");
            json.put("className", object.getClassName());
            json.put("objectId", object.getObjectId());
        } catch (JSONException e) {
            // A JSONException here is converted to an SDK exception, so toJson declares no checked
            // exception.
            throw LASExceptionHandler.encodeJsonError("Pointer", e);
        }
        return json;
    }
}
