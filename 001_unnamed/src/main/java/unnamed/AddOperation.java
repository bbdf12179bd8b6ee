package unnamed;

import com.teltavo.LASObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appends items to an array field; sent as {"__op":"Add","objects":[...]}.
 */
public class AddOperation implements ResultProcessor {

    private final List<Object> objects;

    public AddOperation(Collection<?> objects) {
        this.objects = new ArrayList<Object>(objects);
    }

    @Override
    public Object parse(ObjectEncoder encoder) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__op", "Add");
        json.put("objects", ObjectJsonEncoder.encodeValue(objects, encoder));
        return json;
    }

    @Override
    public ResultProcessor chain(ResultProcessor previous) {
        if (previous == null) {
            return this;
        } else if (previous instanceof DeleteOperation) {
            return new SetOperation(getResult());
        } else if (previous instanceof SetOperation) {
            return new SetOperation(process(previous.getResult(), null, null));
        } else if (previous instanceof AddOperation) {
            List<Object> all = new ArrayList<Object>(((AddOperation) previous).objects);
            all.addAll(objects);
            return new AddOperation(all);
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }

    @Override
    public Object process(Object oldValue, LASObject object, String key) {
        List<Object> result = FieldOperations.toList(oldValue);
        result.addAll(objects);
        return result;
    }

    @Override
    public Object getResult() {
        return new ArrayList<Object>(objects);
    }
}
