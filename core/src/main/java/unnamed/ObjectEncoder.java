/*
 * Contract for converting a LASObject into its JSONObject form.
 */
package unnamed;

import com.teltavo.LASObject;

import org.json.JSONObject;

public interface ObjectEncoder {
    JSONObject toJson(LASObject object);
}
