/*
 * Gives array field operations their shared behaviour. Subclasses supply only the op name, how one
 * item changes the list, a factory for merged copies and the result to use after a delete. parse
 * sends the items, and chain decides how this operation combines with the one already pending on
 * the field. process copies the old value into a fresh list and then applies the items in order,
 * with indexOf deciding which elements match.
 */
package unnamed;

import android.text.TextUtils;

import com.teltavo.LASObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the array field operations share: sent as {"__op":op,"objects":[...]}; each item is applied
 * in turn to the field's list, and the same operation twice in a row becomes one.
 */
abstract class ListOperation implements ResultProcessor {

    private final String op;
    /**
     * The items, in the order they are applied. The field is package-visible so that chain can
     * read a previous operation's items when merging.
     */
    final Collection<Object> objects;

    ListOperation(String op, Collection<Object> objects) {
        this.op = op;
        this.objects = objects;
    }

    /** The same operation with these items. */
    abstract ListOperation create(Collection<Object> objects);

    /** Applies one item to the field's list. */
    abstract void apply(List<Object> list, Object item);

    @Override
    public abstract Collection<Object> getResult();

    @Override
    public Object parse(ObjectEncoder encoder) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__op", op);
        json.put("objects", ObjectJsonEncoder.encodeValue(new ArrayList<Object>(objects), encoder));
        return json;
    }

    @Override
    public ResultProcessor chain(ResultProcessor previous) {
        if (previous == null) {
            return this;
        } else if (previous instanceof DeleteOperation) {
            // After a delete there is nothing to apply to, so the field becomes a set of whatever
            // getResult gives for an empty start.
            return new SetOperation(new ArrayList<Object>(getResult()));
        } else if (previous instanceof SetOperation) {
            // A pending set is folded in locally, e.g. Set([a]) followed by this operation becomes
            // a set of the list that process produces from [a].
            return new SetOperation(process(previous.getResult(), null, null));
        } else if (previous.getClass() == getClass()) {
            // Only the exact same subclass merges: the previous items come first, then these, e.g.
            // [a] then [b] becomes one operation on [a, b]. Two different array operations in a
            // row throw.
            List<Object> all = new ArrayList<Object>(((ListOperation) previous).objects);
            all.addAll(objects);
            return create(all);
        }
        throw new IllegalArgumentException("Operation is invalid after previous operation.");
    }

    @Override
    public Object process(Object oldValue, LASObject object, String key) {
        // For null and List values toList builds a new list, so apply never changes the caller's
        // value.
        List<Object> result = toList(oldValue);
        for (Object item : objects) {
            apply(result, item);
        }
        return result;
    }

    /**
     * A new list holding the array value's items (none for null); any other value cannot take an
     * array operation.
     */
    static List<Object> toList(Object value) {
        if (value == null) {
            // An absent field is treated as an empty array.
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
            // The class-and-objectId match applies only when the item is an LASObject with a
            // non-empty id and the element is an LASObject too. An unsaved item, or a non-object
            // element, falls through to equals.
            if (item instanceof LASObject && element instanceof LASObject
                    && !TextUtils.isEmpty(((LASObject) item).getObjectId())) {
                LASObject a = (LASObject) item;
                LASObject b = (LASObject) element;
                if (a.getClassName().equals(b.getClassName())
                        && a.getObjectId().equals(b.getObjectId())) {
                    return i;
                }
            } else if (item == null ? element == null : item.equals(element)) {
                // Null items match only null elements.
                return i;
            }
        }
        // -1 means no element matched.
        return -1;
    }
}
