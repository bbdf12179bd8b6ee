/*
 * Represents removing a field as one shared stateless instance whose wire form ignores the
 * encoder, whose result and processed value are null, and which wins over whatever was pending.
 */
package unnamed;

import com.teltavo.LASObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes a field; sent as {"__op":"Delete"}. It replaces any pending operation.
 */
public class DeleteOperation implements ResultProcessor {

    private static final DeleteOperation INSTANCE = new DeleteOperation();

    private DeleteOperation() {
    }

    public static DeleteOperation create() {
        return INSTANCE;
    }

    @Override
    public Object parse(ObjectEncoder encoder) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__op", "Delete");
        return json;
    }

    @Override
    public ResultProcessor chain(ResultProcessor previous) {
        // The previous operation is discarded, so a set or increment queued earlier is lost.
        return this;
    }

    @Override
    public Object process(Object oldValue, LASObject object, String key) {
        return null;
    }

    @Override
    public Object getResult() {
        return null;
    }
}
