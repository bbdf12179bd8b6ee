package unnamed;

import com.teltavo.LASObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appends the items that the array field does not hold yet; sent as
 * {"__op":"AddUnique","objects":[...]}.
 */
public class AddUniqueOperation implements ResultProcessor {

    private final LinkedHashSet<Object> objects;

    public AddUniqueOperation(Collection<?> objects) {
        this.objects = new LinkedHashSet<Object>(objects);
    }

    @Override
    public Object parse(ObjectEncoder encoder) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__op", "AddUnique");
        json.put("objects", ObjectJsonEncoder.encodeValue(new ArrayList<Object>(objects), encoder));
        return json;
    }

    @Override
    public ResultProcessor chain(ResultProcessor previous) {
        if (previous == null) {
            return this;
        } else if (previous instanceof DeleteOperation) {
            return new SetOperation(new ArrayList<Object>(objects));
        } else if (previous instanceof SetOperation) {
            return new SetOperation(process(previous.getResult(), null, null));
        } else if (previous instanceof AddUniqueOperation) {
            LinkedHashSet<Object> all = new LinkedHashSet<Object>(((AddUniqueOperation) previous).objects);
            all.addAll(objects);
            return new AddUniqueOperation(all);
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }

    @Override
    public Object process(Object oldValue, LASObject object, String key) {
        List<Object> result = FieldOperations.toList(oldValue);
        for (Object item : objects) {
            if (FieldOperations.indexOf(result, item) < 0) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public Object getResult() {
        return new LinkedHashSet<Object>(objects);
    }
}
