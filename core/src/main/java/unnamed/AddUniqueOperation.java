/*
 * Queues items to append to an array field only where absent, removing repeats among the queued
 * items first.
 */
package unnamed;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Appends the items that the array field does not hold yet; sent as
 * {"__op":"AddUnique","objects":[...]}.
 */
public class AddUniqueOperation extends ListOperation {

    public AddUniqueOperation(Collection<?> objects) {
        // LinkedHashSet drops repeats but keeps first-seen order, so [a, b, a] is stored as [a,
        // b].
        super("AddUnique", new LinkedHashSet<Object>(objects));
    }

    @Override
    ListOperation create(Collection<Object> objects) {
        return new AddUniqueOperation(objects);
    }

    @Override
    void apply(List<Object> list, Object item) {
        if (indexOf(list, item) < 0) {
            list.add(item);
        }
    }

    @Override
    public Collection<Object> getResult() {
        return new LinkedHashSet<Object>(objects);
    }
}
