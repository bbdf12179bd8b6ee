/*
 * Holds a value to write to a field. parse encodes it, process ignores the old value and returns
 * it, and chain discards whatever operation was pending.
 */
package unnamed;

import com.teltavo.LASObject;

/**
 * Sets a field to a value; sent as the plain encoded value. It replaces any pending operation.
 */
public class SetOperation implements ResultProcessor {

    private final Object value;

    public SetOperation(Object value) {
        this.value = value;
    }

    @Override
    public Object parse(ObjectEncoder encoder) {
        return ObjectJsonEncoder.encodeValue(value, encoder);
    }

    @Override
    public ResultProcessor chain(ResultProcessor previous) {
        // previous is ignored, so e.g. an increment followed by a set leaves only the set.
        return this;
    }

    @Override
    public Object process(Object oldValue, LASObject object, String key) {
        return value;
    }

    @Override
    public Object getResult() {
        return value;
    }
}
