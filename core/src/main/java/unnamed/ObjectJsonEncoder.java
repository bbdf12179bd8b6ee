/*
 * Turns SDK values into JSON, wrapping dates, bytes, files and geo points in objects tagged by
 * "__type". encodeValue is the dispatcher. It tests the value's type in a fixed order, recurses
 * into maps, lists, JSONObjects and JSONArrays, and hands every LASObject to the given
 * ObjectEncoder, so the caller decides how nested objects are written. null becomes
 * JSONObject.NULL. Types accepted by LASConfig.isSupportedType pass through unchanged, and
 * anything else throws IllegalArgumentException.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;

import com.teltavo.LASACL;
import com.teltavo.LASConfig;
import com.teltavo.LASFile;
import com.teltavo.LASGeoPoint;
import com.teltavo.LASObject;
import com.teltavo.LASQuery;
import com.teltavo.LASRelation;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.LASUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内部类，用于编码 LASObject 对象，以转化成 Json。
 */
public final class ObjectJsonEncoder {


    /**
     * Every element goes through encodeValue with the same encoder. The array follows the set's
     * iteration order.
     */
    public static JSONArray encodeObjectSet(Set<LASObject> set, ObjectEncoder encoder) throws JSONException{
        JSONArray jsonArray = new JSONArray();
        for (LASObject obj : set) {
            jsonArray.put(encodeValue(obj, encoder));
        }
        return jsonArray;
    }

    /**
     * Produces {"__type":"Date","iso":...}. The string comes from LASUtils.dateToString.
     */
    public static JSONObject encodeDate(Date date) {
        JSONObject jsonObject = new JSONObject();
        String isoDate = LASUtils.dateToString(date);

        try {
            jsonObject.put("__type", "Date");
            jsonObject.put("iso", isoDate);
            return jsonObject;
        } catch (JSONException e) {
            //should not reach here
            throw new RuntimeException(e);
        }
    }

    public static JSONObject encodeBytes(byte[] bytes) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("__type", "Bytes");
            // Base64.DEFAULT breaks long output into lines and ends it with a newline, so the
            // stored string can contain line breaks.
            jsonObject.put("base64", Base64.encodeToString(bytes, Base64.DEFAULT));
            return jsonObject;
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("Bytes", e);
        }
    }

    /**
     * Unlike the other helpers, this method lets JSONException escape. Inside encodeValue it is
     * caught and converted by the catch at the end.
     */
    public static JSONObject encodeFile(LASFile lasFile) throws JSONException{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("__type", "File");
        jsonObject.put("name", lasFile.getName());
        String url = lasFile.getUrl();
        // An empty or null URL counts as an unsaved file, so encoding stops rather than writing a
        // file reference without a location.
        if (!TextUtils.isEmpty(url)) {
            jsonObject.put("url", url);
        } else {
            throw new IllegalStateException(
                    "Unable to encode an unsaved LASFile.");
        }
        return jsonObject;
    }

    public static JSONObject encodeGeoPoint(LASGeoPoint geoPoint) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("__type", "GeoPoint");
            jsonObject.put("latitude", geoPoint.getLatitude());
            jsonObject.put("longitude", geoPoint.getLongitude());
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("GeoPoint", e);
        }
        return jsonObject;
    }

    public static Object encodeValue(Object data, ObjectEncoder encoder){
        try {
            // Branches are tested in order and the first match wins. A value that fits several
            // types is encoded by the earliest branch.
            if (data instanceof LASObject) {
                return encoder.toJson((LASObject) data);
            } else if (data instanceof LASQuery) {
                return ((LASQuery) data).toJson();
            } else if (data instanceof Date) {
                return ObjectJsonEncoder.encodeDate((Date) data);
            } else if (data instanceof byte[]) {
                return ObjectJsonEncoder.encodeBytes((byte[]) data);
            } else if (data instanceof LASFile) {
                return encodeFile((LASFile)data);
            } else if (data instanceof LASGeoPoint) {
                return encodeGeoPoint((LASGeoPoint)data);
            } else if (data instanceof LASACL) {
                return ((LASACL) data).toJson();
            } else if (data instanceof Map) {
                // The cast is unchecked, so keys must be Strings. A non-String key fails with
                // ClassCastException when it is passed to put.
                Map<String, Object> map = (Map<String, Object>) data;
                JSONObject output = new JSONObject();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    output.put(entry.getKey(), ObjectJsonEncoder.encodeValue(entry.getValue(), encoder));
                }
                return output;
            } else if (data instanceof JSONObject) {
                JSONObject object = (JSONObject) data;
                // A new JSONObject is filled instead of editing the input, so the caller's object
                // keeps its original values.
                JSONObject newObj = new JSONObject();
                Iterator keys = object.keys();
                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    newObj.put(key, encodeValue(object.opt(key), encoder));
                }
                return newObj;
            }else if (data instanceof List<?>) {
                // Lists and JSONArrays are both encoded into new JSONArrays with the same
                // positions. Each element is encoded on its own.
                JSONArray output = new JSONArray();
                for (Object o : ((List<?>) data)) {
                    output.put(encodeValue(o, encoder));
                }
                return output;
            } else if (data instanceof JSONArray) {
                JSONArray array = (JSONArray)data;
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    newArray.put(encodeValue(array.opt(i), encoder));
                }
                return newArray;
            } else if (data instanceof LASRelation) {
                return ((LASRelation)data).encode(encoder);
            } else if (data instanceof ResultProcessor) {
                return ((ResultProcessor) data).parse(encoder);
            } else if (data instanceof LASQuery.QueryCondition) {
                return ((LASQuery.QueryCondition)data).encode(encoder);
            } else if (data == null){
                return JSONObject.NULL;
            } else if (LASConfig.isSupportedType(data)) {
                // Supported plain values are returned as they are, for JSONObject or JSONArray to
                // store directly.
                return data;
            } else {
                throw new IllegalArgumentException(
                        "invalid type for LASObject: "
                                + data.getClass().toString());
            }
        } catch (JSONException e) {
            // A JSONException from any branch, including encodeFile and the nested puts, is
            // rethrown as an encode error labelled "data".
            throw LASExceptionHandler.encodeJsonError("data", e);
        }
    }
}
