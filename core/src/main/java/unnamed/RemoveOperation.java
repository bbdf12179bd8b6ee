/*
 * Implements the remove array operation on top of ListOperation. Items are kept in a
 * LinkedHashSet, each apply deletes every matching element, and getResult gives an empty list for
 * a field that was deleted before.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Removes every occurrence of the items from an array field; sent as
 * {"__op":"Remove","objects":[...]}. A missing field becomes an empty array.
 */
public class RemoveOperation extends ListOperation {

    public RemoveOperation(Collection<?> objects) {
        // The LinkedHashSet drops duplicate items but keeps the order of first appearance, also
        // when chain merges two removes through create.
        super("Remove", new LinkedHashSet<Object>(objects));
    }

    @Override
    ListOperation create(Collection<Object> objects) {
        return new RemoveOperation(objects);
    }

    @Override
    void apply(List<Object> list, Object item) {
        int index;
        // Example: removing a from [a, b, a] deletes index 0 and then index 1, leaving [b].
        while ((index = indexOf(list, item)) >= 0) {
            list.remove(index);
        }
    }

    @Override
    public Collection<Object> getResult() {
        return new ArrayList<Object>();
    }
}
