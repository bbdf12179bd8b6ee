package unnamed;

import android.text.TextUtils;

import com.teltavo.LASObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a field operation from its wire form ({"__op":...}), and the list helpers the array
 * operations share.
 */
final class FieldOperations {

    private FieldOperations() {
    }

    static ResultProcessor decode(JSONObject json) throws JSONException {
        String op = json.getString("__op");
        if ("Delete".equals(op)) {
            return DeleteOperation.create();
        } else if ("Increment".equals(op)) {
            return new IncrementOperation((Number) JsonDecoder.decode(json.get("amount")));
        } else if ("Add".equals(op)) {
            return new AddOperation(JsonDecoder.parseArray(json.getJSONArray("objects")));
        } else if ("AddUnique".equals(op)) {
            return new AddUniqueOperation(JsonDecoder.parseArray(json.getJSONArray("objects")));
        } else if ("Remove".equals(op)) {
            return new RemoveOperation(JsonDecoder.parseArray(json.getJSONArray("objects")));
        }
        throw new JSONException("Unknown field operation: " + op);
    }

    /**
     * A new list holding the array value's items (none for null); any other value cannot take an
     * array operation.
     */
    static List<Object> toList(Object value) {
        if (value == null) {
            return new ArrayList<Object>();
        } else if (value instanceof List) {
            return new ArrayList<Object>((List<?>) value);
        } else if (value instanceof JSONArray) {
            return JsonDecoder.parseArray((JSONArray) value);
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }

    /**
     * Saved objects match by class and objectId, other items by equals.
     */
    static int indexOf(List<Object> list, Object item) {
        for (int i = 0; i < list.size(); i++) {
            Object element = list.get(i);
            if (item instanceof LASObject && element instanceof LASObject
                    && !TextUtils.isEmpty(((LASObject) item).getObjectId())) {
                LASObject a = (LASObject) item;
                LASObject b = (LASObject) element;
                if (a.getClassName().equals(b.getClassName())
                        && a.getObjectId().equals(b.getObjectId())) {
                    return i;
                }
            } else if (item == null ? element == null : item.equals(element)) {
                return i;
            }
        }
        return -1;
    }
}
