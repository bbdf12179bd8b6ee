/*
 * Turns parsed org.json values into plain Java values for the rest of the library. decode
 * dispatches on the runtime type of its argument, while parseArray and parseMap call decode on
 * every element or member, so nesting is converted at any depth. Objects with "__op" are handed to
 * FieldOperations. The class holds no state, so calls do not depend on each other or on their
 * order.
 */
package unnamed;

import android.util.Base64;

import com.teltavo.LASFile;
import com.teltavo.LASGeoPoint;
import com.teltavo.LASObject;
import com.teltavo.LASRelation;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.LASUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recursively converts org.json values into Java values: arrays to ArrayList, plain objects to
 * Map, and "__type" objects to typed values.
 */
public final class JsonDecoder {

    public static ArrayList<Object> parseArray(JSONArray array) {
        ArrayList<Object> objects = new ArrayList<Object>();
        for (int i = 0, size = array.length(); i < size; i++) {
            // Elements are added in index order, so position i of the list matches position i of
            // the array.
            Object obj = array.opt(i);
            objects.add(JsonDecoder.decode(obj));
        }
        return objects;
    }

    public static Map<String, Object> parseMap(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<String, Object>();
        // The result is a HashMap, so the key order of the JSON object is not kept.
        for (Iterator<String> itr = jsonObject.keys(); itr.hasNext();) {
            String k = itr.next();
            map.put(k, JsonDecoder.decode(jsonObject.opt(k)));
        }
        return map;
    }

    public static LASObject createPointer(String className, String objectId) {
        // The pointer carries only the class name and object id, with no field data, unlike the
        // "Object" branch below.
        return LASObject.createWithoutData(className, objectId);
    }

    public static Object decode(Object object) {
        if (object instanceof JSONArray) {
            return JsonDecoder.parseArray((JSONArray) object);
        } else if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            // An "__op" key takes precedence over "__type" and is decoded as a field operation.
            if (jsonObject.optString("__op", null) != null) {
                try {
                    return FieldOperations.decode(jsonObject);
                } catch (JSONException e) {
                    // decode declares no checked exceptions, so the JSONException is wrapped by
                    // the handler, and the exception it returns is thrown.
                    throw LASExceptionHandler.parseJsonError(e);
                }
            } else {
                String typeString = jsonObject.optString("__type", null);
                if (typeString == null) {
                    return parseMap(jsonObject);
                } else if ("Date".equals(typeString)) {
                    return LASUtils.stringToDate(jsonObject.optString("iso"));
                } else if ("Bytes".equals(typeString)) {
                    // The Base64 text is decoded with DEFAULT flags, so malformed input makes
                    // Base64.decode throw IllegalArgumentException.
                    return Base64.decode(jsonObject.optString("base64"), Base64.DEFAULT);
                } else if ("Pointer".equals(typeString)) {
                    return JsonDecoder.createPointer(jsonObject.optString("className"), jsonObject.optString("objectId"));
                } else if ("File".equals(typeString)) {
                    String name = jsonObject.optString("name");
                    String url = jsonObject.optString("url");
                    return new LASFile(name, url);
                } else if ("GeoPoint".equals(typeString)) {
                    // A missing or non-numeric coordinate throws through parseJsonError instead of
                    // defaulting to 0.
                    double latitude = 0, longitude = 0;
                    try {
                        latitude = jsonObject.getDouble("latitude");
                        longitude = jsonObject.getDouble("longitude");
                    } catch (JSONException e) {
                        throw LASExceptionHandler.parseJsonError(e);
                    }
                    return new LASGeoPoint(latitude, longitude);
                } else if ("Object".equals(typeString)) {
                    String className = jsonObject.optString("className", null);
                    String objectId = jsonObject.optString("objectId", null);
                    LASObject lasObject = LASObject.create(className);
                    // The object id is set before replaceFromServer, which then fills the fields
                    // from the same JSON object that carried "__type" and "className".
                    lasObject.setObjectId(objectId);
                    lasObject.replaceFromServer(jsonObject);
                    return lasObject;
                } else if (typeString.equals("Relation")) {
                    // The whole JSON object, type marker included, is passed to the relation to
                    // read.
                    return new LASRelation<LASObject>(jsonObject);
                }
            }
            // An unrecognised "__type" decodes to null.
            return null;
        } else if (object instanceof Number) {
            Number num = (Number) object;
            // Numbers are narrowed: 3.0 gives Integer 3, 5000000000 gives Long, and 2.5 is
            // returned unchanged.
            if (num.intValue() == num.doubleValue()) {
                return num.intValue();
            } else if (num.longValue() == num.doubleValue()) {
                return num.longValue();
            } else {
                return num;
            }
        } else {
            // Strings, booleans, JSONObject.NULL and null are returned as they are.
            return object;
        }
    }

}
