/*
 * Queues items to append to an array field, keeping each append even when the item is already
 * there.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Appends items to an array field; sent as {"__op":"Add","objects":[...]}.
 */
public class AddOperation extends ListOperation {

    public AddOperation(Collection<?> objects) {
        // The items are copied, so later changes to the caller's collection do not reach this
        // operation.
        super("Add", new ArrayList<Object>(objects));
    }

    @Override
    ListOperation create(Collection<Object> objects) {
        return new AddOperation(objects);
    }

    @Override
    void apply(List<Object> list, Object item) {
        list.add(item);
    }

    @Override
    public Collection<Object> getResult() {
        return new ArrayList<Object>(objects);
    }
}
