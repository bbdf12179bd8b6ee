/*
 * Maps the "__op" name of a JSON field operation to the matching operation object, decoding
 * amounts and object lists with JsonDecoder.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a field operation from its wire form ({"__op":...}).
 */
final class FieldOperations {

    private FieldOperations() {
    }

    static ResultProcessor decode(JSONObject json) throws JSONException {
        // A missing "__op" makes getString throw JSONException, as does an unknown name below.
        String op = json.getString("__op");
        if ("Delete".equals(op)) {
            return DeleteOperation.create();
        } else if ("Increment".equals(op)) {
            return new IncrementOperation((Number) JsonDecoder.decode(json.get("amount")));
        } else if ("Add".equals(op)) {
            // E.g. {"__op":"Add","objects":[1,2]} becomes an AddOperation holding the decoded 1
            // and 2.
            return new AddOperation(JsonDecoder.parseArray(json.getJSONArray("objects")));
        } else if ("AddUnique".equals(op)) {
            return new AddUniqueOperation(JsonDecoder.parseArray(json.getJSONArray("objects")));
        } else if ("Remove".equals(op)) {
            return new RemoveOperation(JsonDecoder.parseArray(json.getJSONArray("objects")));
        }
        throw new JSONException("Unknown field operation: " + op);
    }
}
