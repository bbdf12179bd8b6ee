/*
 * Walks a tree of JSON objects, arrays, maps, lists and, when enabled, LASObject fields, offering
 * each value to the subclass through accept. A false answer prunes that value and everything under
 * it. An identity map keyed on the objects themselves stops any object from being visited twice,
 * which also stops cycles.
 */
package unnamed;

import com.teltavo.LASObject;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonVisitor {
    private boolean filterEnabled;
    private boolean traverseLasObjects;

    protected abstract boolean accept(Object object);

    public JsonVisitor setTraverseLasObjects(boolean traverseLasObjects) {
        this.traverseLasObjects = traverseLasObjects;
        return this;
    }

    public JsonVisitor setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
        return this;
    }

    /**
     * Each call gets a fresh identity map, so repeated traversals start clean. The root is passed
     * to accept only when filtering is enabled.
     */
    public void traverse(Object object) {
        IdentityHashMap<Object, Object> traversedObjs = new IdentityHashMap<Object, Object>();

        visit(object, filterEnabled, traversedObjs);
    }

    private void visit(Object object, boolean filter, IdentityHashMap<Object, Object> traversedObjs) {
        // A value that accept rejects is not recorded, so if it appears again elsewhere it is
        // offered to accept again.
        if (object == null || traversedObjs.containsKey(object)) return;

        if (filter && !accept(object)) return;

        traversedObjs.put(object, object);
        if (object instanceof JSONObject) {
            JSONObject json = (JSONObject) object;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // Children are always filtered, whatever the root setting. An entry that
                    // cannot be read is printed and skipped.
                    visit(json.get(key), true, traversedObjs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (object instanceof JSONArray) {
            JSONArray array = (JSONArray) object;
            int size = array.length();
            for (int i = 0; i < size; i++) {
                try {
                    visit(array.get(i), true, traversedObjs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (object instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) object;
            Set<? extends Map.Entry<?, ?>> entries = map.entrySet();
            for (Map.Entry<?, ?> entry : entries) {
                // Only map values are visited; keys never reach accept.
                visit(entry.getValue(), true, traversedObjs);
            }
        } else if (object instanceof List) {
            List<?> list = (List<?>) object;
            for (Object child : list) {
                visit(child, true, traversedObjs);
            }
        } else if (object instanceof LASObject && traverseLasObjects) {
            LASObject lasObject = (LASObject) object;
            for (String key : lasObject.keySet()) {
                visit(lasObject.get(key), true, traversedObjs);
            }
        }
    }
}
