/*
 * A relation is built either from a parent and a key, or from JSON that carries only the class
 * name. ensureParentAndKey fills in whichever of parent and key is missing, then checks that both
 * match. add only records the target class from the first object, and encode writes that class
 * out.
 */
package com.teltavo;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ObjectEncoder;

/**
 * The relation held in one field of a parent object; written as
 * {"__type":"Relation","className":C}, C being the class of the related objects.
 */
public class LASRelation<T extends LASObject> {

    private LASObject parent;
    private String key;
    private String targetClass;

    LASRelation(LASObject parent, String key) {
        this.parent = parent;
        this.key = key;
    }

    public LASRelation(JSONObject json) {
        // With no className in the JSON, targetClass stays null until add sets it.
        this.targetClass = json.optString("className", null);
    }

    /**
     * A relation belongs to one field of one object; taking it to another throws.
     */
    void ensureParentAndKey(LASObject someParent, String someKey) {
        if (parent == null) {
            parent = someParent;
        }
        if (key == null) {
            key = someKey;
        }
        // Compared by identity, so an equal but distinct parent object also throws.
        if (parent != someParent) {
            throw new IllegalStateException(
                    "Internal error. One LASRelation retrieved from two different LASObjects.");
        }
        if (!key.equals(someKey)) {
            throw new IllegalStateException(
                    "Internal error. One LASRelation retrieved from two different keys.");
        }
    }

    /**
     * Called for each object a relation query returns; the first one fixes the class of the
     * related objects.
     */
    public void add(T object) {
        if (targetClass == null) {
            // Later objects never change it, even if they are of another class.
            targetClass = object.getClassName();
        }
    }

    public Object encode(ObjectEncoder encoder) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__type", "Relation");
        // Null while no class is known; JSONObject.put with null removes the key, so className is
        // then left out.
        json.put("className", targetClass);
        return json;
    }
}
