/*
 * Reduces a value to the MD5 of its encoded JSON, wrapped under the key object. Two instances are
 * equal, and hash alike, when their encodings match.
 */
package unnamed;

import com.teltavo.utils.Md5;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHash {

    private JSONObject json;
    private String hash;

    public JsonHash(Object object) throws JSONException {
        json = new JSONObject();
        json.put("object", ObjectJsonEncoder.encodeValue(object, SaveOptions.defaults()));

        this.hash = Md5.encode(json.toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof JsonHash) {
            JsonHash other = (JsonHash) obj;
            return this.hash.equals(other.hash);
        }

        // Any other type, or null, is unequal.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return hash.hashCode();
    }
}
