package unnamed;

import com.teltavo.LASObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes every occurrence of the items from an array field; sent as
 * {"__op":"Remove","objects":[...]}. A missing field becomes an empty array.
 */
public class RemoveOperation implements ResultProcessor {

    private final LinkedHashSet<Object> objects;

    public RemoveOperation(Collection<?> objects) {
        this.objects = new LinkedHashSet<Object>(objects);
    }

    @Override
    public Object parse(ObjectEncoder encoder) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__op", "Remove");
        json.put("objects", ObjectJsonEncoder.encodeValue(new ArrayList<Object>(objects), encoder));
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
        } else if (previous instanceof RemoveOperation) {
            LinkedHashSet<Object> all = new LinkedHashSet<Object>(((RemoveOperation) previous).objects);
            all.addAll(objects);
            return new RemoveOperation(all);
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }

    @Override
    public Object process(Object oldValue, LASObject object, String key) {
        List<Object> result = FieldOperations.toList(oldValue);
        for (Object item : objects) {
            int index;
            while ((index = FieldOperations.indexOf(result, item)) >= 0) {
                result.remove(index);
            }
        }
        return result;
    }

    @Override
    public Object getResult() {
        return new ArrayList<Object>();
    }
}
