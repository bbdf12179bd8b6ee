package com.teltavo;

import android.text.TextUtils;

import com.teltavo.utils.FileHandles;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;

import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AddOperation;
import unnamed.AddUniqueOperation;
import unnamed.DeleteOperation;
import unnamed.HandlerSlot;
import unnamed.IncrementOperation;
import unnamed.JsonDecoder;
import unnamed.JsonHash;
import unnamed.JsonVisitor;
import unnamed.ObjectEncoder;
import unnamed.ObjectJsonEncoder;
import unnamed.RemoveOperation;
import unnamed.ResultProcessor;
import unnamed.SaveOptions;
import unnamed.SetOperation;

/**
 * The <code>LASObject</code> is a local representation of data that can be
 * saved to and retrieved from the server.
 * <p/>
 * {@code LASObject object = LASObject.create("LASObject"); }
 * </p>
 *
 */
public class LASObject {
    public static final String FIELD_OBJECT_ID = "objectId";
    public static final String FIELD_UPDATED_AT = "updatedAt";
    private String className;
    private String objectId;
    private Date createdAtDate;
    private Date updatedAtDate;

    private final Map<String, ResultProcessor> pendingOps;
    private final Map<String, ResultProcessor> savedOps;
    private final Map<String, HandlerSlot> fieldStates;
    private final Map<String, Boolean> availableKeys;
    private boolean dataAvailable;
    private boolean dirty;
    private boolean checkingChildren; // set while hasDirtyChildren runs, so a cycle ends
    private final Map<String, JsonHash> cachedContainers; // used to check for changes

    private static final String TAG = LASObject.class.getName();
    private final static List<String> reservedKeys = new ArrayList<String>(
            Arrays.asList("objectId", "createdAt", "updatedAt", "className"));
    private static final Map<String, Class<? extends LASObject>> subclassRegistry = new ConcurrentHashMap<String, Class<? extends LASObject>>();

    private static final Map<Class<? extends LASObject>, String> classNameCache = new ConcurrentHashMap<Class<? extends LASObject>, String>();

    /**
     * Creates a new LASObject
     * Equivalent to LASObject("_Automatic")
     */
    public LASObject() {
        this("_Automatic");
    }

    /**
     * Creates a new LASObject based upon a class name.
     * 
     * @param theClassName
     *            The className for the LASObject.
     */
    public LASObject(String theClassName) {
        // A null or empty class name is rejected.
        if (TextUtils.isEmpty(theClassName)) {
            throw new IllegalArgumentException(
                    "You must specify a LAS class name when creating a new LASObject.");
        }
        String className = theClassName;
        if ("_Automatic".equals(theClassName)) {
            // "_Automatic" is replaced by the class's LASClassName annotation value.
            className = lookupClassName(getClass());
        }
        // A plain LASObject may not take a class name that is registered to a subclass. A subclass
        // must be the one registered for its name, unless it is a built-in special class.
        if (getClass().equals(LASObject.class)) {
            if (subclassRegistry.containsKey(className)
                    && !subclassRegistry.get(className).isInstance(this)) {
                throw new IllegalArgumentException("You must create this type of LASObject "
                        + "using LASObject.create() or the proper subclass.");
            }
        } else if (!isSpecialClass(getClass()) && !getClass().equals(subclassRegistry.get(className))) {
            // Built-in subclasses may be instantiated without registration
            throw new IllegalArgumentException("You must register this LASObject subclass "
                    + "before instantiating it.");
        }

        // Every map must exist before applyDefaultACL runs. setACL goes through put and
        // applyOperation, which use fieldStates, availableKeys, pendingOps and cachedContainers.
        availableKeys = new HashMap<String, Boolean>();
        fieldStates = new HashMap<String, HandlerSlot>();
        this.className = className;
        cachedContainers = new HashMap<String, JsonHash>();
        pendingOps = new HashMap<String, ResultProcessor>();
        savedOps = new HashMap<String, ResultProcessor>();
        dataAvailable = true;
        // shouldApplyDefaultACL is overridable and runs before subclass field initializers. If a
        // default ACL exists, a new object starts with a pending ACL operation.
        applyDefaultACL();
    }

    /**
     * Sets whether this object holds complete data.
     * 
     * @param dataAvailable
     *            whether the data is complete
     */
    public void setDataAvailable(boolean dataAvailable) {
        this.dataAvailable = dataAvailable;
    }

    /**
     * Resolves the pending operations of every field.
     */
    private void resolveAll() {
        // resolveField may call applyOperation, but the key already exists, so fieldStates is not
        // structurally changed during iteration.
        for (String key : fieldStates.keySet()) {
            resolveField(key);
        }
    }

    /**
     * The key must already be in fieldStates. resolveAll passes only existing keys.
     */
    void resolveField(String key) {
        ResultProcessor lastOperation = fieldStates.get(key).getHandler();
        // This field's operation went out with the last save, so the server value merged from the
        // response already includes it.
        if (lastOperation != null && savedOps.containsKey(key)) {
            // the operation was sent with the last save, so drop it
            fieldStates.get(key).setHandler(null);
            pendingOps.remove(key);
        } else if (lastOperation != null) {
            // Cleared first, so the pending operation is not chained with itself.
            fieldStates.get(key).setHandler(null);
            applyOperation(key, lastOperation);
        }
        savedOps.remove(key);
    }

    /**
     * Builds a json string for batch delete
     *
     * @param objects
     *            the list of objects to be deleted
     * @return If successful, must return a json string.
     */
    public static JSONObject buildBatchDeleteJson(Collection<?> objects) {
        JSONObject json = new JSONObject();
        JSONArray requests = new JSONArray();
        try {
            for (Object element : objects) {
                if (element instanceof LASObject) {
                    JSONObject method = new JSONObject();

                    final LASObject object = (LASObject) element;
                    String className = object.getClassName();
                    // An object without an objectId was never stored, so it is left out. Elements
                    // that are not LASObjects are ignored. An empty collection gives
                    // {"requests":[]}.
                    if (TextUtils.isEmpty(object.getObjectId())) {
                        // JUST SKIP IT
                    } else {
                        method.put("method", "DELETE");
                        method.put("path", "/2.0/classes/" + className + "/" + object.getObjectId());
                        requests.put(method);
                    }
                }
            }
            json.put("requests", requests);
            return json;
        } catch (JSONException e) {
            LASLog.e(TAG, e);
        }
        // null is returned only when building the JSON fails.
        return null;
    }

    /**
     * Builds a json string for batch save
     *
     * @param objects
     *            the list of objects to be saved
     * @return If successful, must return a json string.
     */
    public static JSONObject buildBatchSaveJson(Collection<?> objects) {
        JSONObject json = new JSONObject();
        JSONArray requests = new JSONArray();
        try {
            for (Object element : objects) {
                if (element instanceof LASObject) {
                    JSONObject method = new JSONObject();

                    final LASObject object = (LASObject) element;
                    String className = object.getClassName();
                    // An object without an objectId is created with POST to the class path.
                    // Otherwise it is updated with PUT, for example
                    // "/2.0/classes/GameScore/abc123".
                    if (TextUtils.isEmpty(object.getObjectId())) {
                        method.put("method", "POST");
                        method.put("path", "/2.0/classes/" + className);
                    } else {
                        method.put("method", "PUT");
                        method.put("path", "/2.0/classes/" + className + "/" + object.getObjectId());
                    }

                    // encode() also resets this object's savedOps, and for transient objects it
                    // may rewrite pending operations into SetOperations.
                    method.put("body", object.encode(SaveOptions.defaults()));

                    requests.put(method);
                }
            }
            json.put("requests", requests);
            return json;
        } catch (JSONException e) {
            LASLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Returns {@code false} if a transient {@code LASObject} is reachable from
     * this object; {@code true} otherwise.
     */
    boolean containsTransient() {
        // The slot starts true and turns false once a transient object is reached. accept returns
        // the current flag each time.
        final HandlerSlot slot = new HandlerSlot();
        slot.setValue(true);
        new JsonVisitor() {
            @Override
            protected boolean accept(Object object) {
                if (object instanceof LASObject) {
                    if (((LASObject) object).isTransient()) {
                        slot.setValue(false);
                    }
                }
                return (Boolean) slot.getValue();
            }
        }.setFilterEnabled(false).setTraverseLasObjects(true).traverse(this);
        return (Boolean) slot.getValue();
    }

    /**
     * Resolve the ACL in the current object against the current user.
     *
     * @throws IllegalStateException
     *             if the object contains an ACL instance with an unresolved
     *             user.
     */
    public void resolveACL() {
        if (hasDataFor("ACL")) {
            // false means no extra copy is made here, although get("ACL") may still copy a shared
            // ACL on its own.
            LASACL acl = getACLResolved(false);
            if (acl != null && acl.hasUnresolvedUser()) {
                LASUser user = LASUser.getCurrentUser();
                acl.resolveUnresolvedUser(user);
                // The ACL is resolved against the current user. If a user is still unresolved
                // afterwards, the ACL cannot be serialized, so the call fails instead of sending
                // it.
                if (acl.hasUnresolvedUser()) {
                    throw new IllegalStateException(
                            "ACL has an unresolved LASUser. Save or sign up before attempting to serialize the ACL.");
                }
            }
        }
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void afterSave() {
        // do nothing
    }

    /**
     * Collects a list of LASObject's and LASFile's that are reachable from
     * the given container.
     *
     * @param container
     * @param saveList
     * @param fileList
     */
    static <T extends LASObject> void collectSaveTargetsList(List<T> container,
                                                             List<LASObject> saveList, List<LASFile> fileList) {
        // beforeSave runs on every object before any traversal, so changes made by the hooks are
        // seen when collecting targets.
        for (LASObject obj : container) {
            obj.beforeSave();
        }

        collectSaveTargets(container, saveList, fileList);
    }

    /**
     * Collects a list of LASObject's and LASFile's that are reachable from the
     * current LASObject.
     *
     * @param object
     * @param saveList
     * @param fileList
     */
    static void collectSaveTargetsFor(LASObject object, List<LASObject> saveList,
                                      List<LASFile> fileList) {
        object.beforeSave();
        collectSaveTargets(object, saveList, fileList);
    }

    /**
     * Collects a list of LASObject's and LASFile's that are reachable from the
     * current container.
     *
     * @param object
     * @param saveList
     * @param fileList
     */
    private static void collectSaveTargets(Object object, final List<LASObject> saveList,
                                           final List<LASFile> fileList) {
        // Identity maps compare instances by reference. hashCode() depends on objectId, so two
        // copies of the same server object stay distinct here.
        collectSaveTargetsInner(object, saveList, fileList, new IdentityHashMap<LASObject, LASObject>(),
                new IdentityHashMap<LASObject, LASObject>());
    }

    @SuppressWarnings("unchecked")
    private static void collectSaveTargetsInner(Object object, final List<LASObject> saveList,
                                                final List<LASFile> fileList, final IdentityHashMap<LASObject, LASObject> seenOnPath,
                                                final IdentityHashMap<LASObject, LASObject> seenObjects) {
        final JsonVisitor task = new JsonVisitor() {
            @Override
            protected boolean accept(Object object) {
                if (object instanceof LASFile) {
                    LASFile file = (LASFile) object;
                    // A file without a URL has not been uploaded yet, so it has to be saved first.
                    if (TextUtils.isEmpty(file.getUrl())) {
                        fileList.add(file);
                    }
                } else if (object instanceof LASObject) {
                    LASObject lasObject = (LASObject) object;

                    IdentityHashMap<LASObject, LASObject> seen = seenOnPath;
                    IdentityHashMap<LASObject, LASObject> seenEver = seenObjects;
                    // An object with an objectId can be referenced by id, so a cycle through it is
                    // not an error and the unsaved-path tracking starts over below it.
                    if (!TextUtils.isEmpty(lasObject.getObjectId())) {
                        seenEver = new IdentityHashMap<LASObject, LASObject>();
                    } else if (seenEver.containsKey(object)) {
                        throw new RuntimeException("Found a circular dependency while saving.");
                    } else {
                        // Make a new copy so that different deep dependencies
                        // don't have to be flattened.
                        seenEver = new IdentityHashMap<LASObject, LASObject>(seenEver);
                        seenEver.put(lasObject, lasObject);
                    }

                    // A revisit on the current path ends here, so a cycle that passes through
                    // saved objects stops instead of recursing forever.
                    if (seen.containsKey(object)) {
                        return true;
                    }

                    seen = new IdentityHashMap<LASObject, LASObject>(seen);
                    seen.put(lasObject, lasObject);

                    Map<String, HandlerSlot> children = LASObject.getFieldStates(lasObject);
                    for (String key : children.keySet()) {
                        Object child = ((HandlerSlot) LASObject.getFieldStates(lasObject).get(key)).getValue();
                        collectSaveTargetsRecursive(child, saveList, fileList, seen, seenEver);
                    }

                    // Children are recursed first and the object is added after them, so
                    // dependencies come before their parents in saveList. Only this object's own
                    // changes are checked, because dirty children add themselves during recursion.
                    if (lasObject.isDirtyDeep(false)) {
                        saveList.add(lasObject);
                    }
                }
                return true;
            }
        };
        task.setFilterEnabled(true).traverse(object);
    }

    /**
     * Returns true if any value in the tree under this object is dirty (directly or indirectly).
     * @return true if there are any dirty objects otherwise false
     */
    private boolean hasDirtyChildren() {
        // Met again through a cycle: its children are already being checked further up
        if (checkingChildren) {
            return false;
        }
        checkingChildren = true;
        try {
            return !findDirtyObjects(true).isEmpty();
        } finally {
            checkingChildren = false;
        }
    }

    private <T extends LASObject> List<LASObject> findDirtyObjects(boolean checkDeep) {
        ArrayList<LASObject> container = new ArrayList<LASObject>();
        LASObject.collectDirtyChildren(this, container, checkDeep);
        return container;
    }

    /**
     * Populates a list with the dirty objects held in the fields of an object.
     * @param object - The object whose children should be collected.
     * @param dirtyOut - a list that is modified to contain the dirty children.
     * @param stopAtDirty - if true, stop once a dirty object has been added.
     */
    private static void collectDirtyChildren(LASObject object, List<LASObject> dirtyOut,
                                             boolean stopAtDirty) {
        for (Map.Entry<String, HandlerSlot> entry : object.fieldStates.entrySet()) {
            Object value = entry.getValue().getValue();
            collectDirtyObjects(value, dirtyOut, stopAtDirty);
        }
    }

    /**
     * Recursively populates a list with the dirty objects found in a value.
     * @param value - The root value.
     * @param dirtyOut - A list that is modified to contain all of the dirty descendants.
     * @param stopAtDirty - if true, stop once a dirty object has been added.
     */
    @SuppressWarnings("unchecked")
    private static void collectDirtyObjects(Object value, List<LASObject> dirtyOut, boolean stopAtDirty) {
        if (value instanceof List) {
            for (Object o : (List<Object>) value) {
                collectDirtyObjects(o, dirtyOut, stopAtDirty);
            }
        } else if (value instanceof Map) {
            for (Object o : ((Map<String, Object>) value).values()) {
                collectDirtyObjects(o, dirtyOut, stopAtDirty);
            }
        } else if (value instanceof LASObject) {
            LASObject o = (LASObject) value;
            if (o.isDirty()) {
                dirtyOut.add(o);
                if (stopAtDirty) {
                    return;
                }
            }
        }
    }

    /**
     * Used for serializing objects to the server.
     * 
     * @return This object in a JSON format that is compatible with the server.
     */
    public JSONObject encode(ObjectEncoder encoder) {
        // Container fields edited in place become SetOperations here, before encoding, so those
        // edits are included in the payload.
        checkContainers();
        JSONObject objectJSON = new JSONObject();
        // savedOps must hold exactly the operations in this payload. resolveField later clears
        // those fields' handlers and re-applies any that were not sent.
        this.savedOps.clear();
        try {
            for (Map.Entry<String, HandlerSlot> entry : fieldStates.entrySet()) {
                if (entry.getValue().hasHandler()) {
                    ResultProcessor value = entry.getValue().getHandler();
                    // A transient object has no server value to add to or increment, so these
                    // operations are collapsed into a SetOperation holding their current result.
                    // The handler is replaced too, so later resolution sees the operation that was
                    // actually sent.
                    if (isTransient()
                            && (value instanceof AddOperation
                            || value instanceof AddUniqueOperation
                            || value instanceof IncrementOperation)) {
                        Object before = value.getResult();
                        // A set-typed result is turned into a list before encoding. An increment
                        // result is a number and is left as it is.
                        if (!(value instanceof IncrementOperation)
                                && before instanceof LinkedHashSet) {
                            before = new ArrayList<Object>(
                                    (LinkedHashSet<?>) before);
                        }
                        value = new SetOperation(before);
                        entry.getValue().setHandler(value);
                    }

                    Object encoded = value.parse(encoder);
                    objectJSON.put(entry.getKey(), encoded);
                    this.savedOps.put(entry.getKey(), value);
                }
            }
            return objectJSON;
        } catch (JSONException e) {
            LASLog.e(TAG, e);
        }
        return null;
    }

    synchronized JSONObject saveToFile(String filePath) {
        FileHandles.FileHandle rootDir = LASConfig.getInternalDirectory();
        // This uses toJSON, which stores current values and metadata, not the operation-based form
        // that encode() sends to the server.
        JSONObject objectJSON = this.toJSON(SaveOptions.defaults());
        FileHandles.FileHandle file = FileHandles.absolute(rootDir, filePath);
        file.writeJSONObject(objectJSON);
        return objectJSON;
    }

    /**
     * Return this object in a JSON format that is compatible with the server.
     *
     * @param encoder
     * @return jsonObject
     */
    JSONObject toJSON(ObjectEncoder encoder) {
        JSONObject objectJSON = new JSONObject();
        checkContainers();
        try {
            for (Map.Entry<String, HandlerSlot> entry : fieldStates.entrySet()) {
                Object encodedVal = ObjectJsonEncoder.encodeValue(entry.getValue().getValue(),
                        encoder);
                objectJSON.put(entry.getKey(), encodedVal);
            }

            if (createdAtDate != null) {
                // Dates are written with the same LASUtils format that mergeFromJSON parses back.
                objectJSON.put("createdAt", LASUtils.dateToString(getCreatedAt()));
            }

            if (updatedAtDate != null) {
                objectJSON.put(FIELD_UPDATED_AT, LASUtils.dateToString(getUpdatedAt()));
            }

            if (objectId != null) {
                objectJSON.put(FIELD_OBJECT_ID, getObjectId());
            }

            objectJSON.put("className", getClassName());

            return objectJSON;
        } catch (JSONException e) {
            LASLog.e(TAG, e);
        }
        return null;
    }

    /**
     * dataAvailable can only turn true here. A partial merge never marks complete data as missing.
     */
    void mergeFromJSON(final JSONObject json, boolean completeData) {
        dataAvailable = dataAvailable || completeData;
        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // An objectId from the JSON is taken only when none is set, so an existing id is
                // never overwritten; it is never kept as an ordinary field.
                if (LASObject.FIELD_OBJECT_ID.equals(key)) {
                    if (objectId == null) {
                        setObjectId(json.getString(key));
                    }
                } else if ("createdAt".equals(key)) {
                    String dateString = json.getString(key);
                    if (dateString != null) {
                        createdAtDate = LASUtils.stringToDate(dateString);
                    }
                } else if (FIELD_UPDATED_AT.equals(key)) {
                    String dateString = json.getString(key);
                    if (dateString != null) {
                        updatedAtDate = LASUtils.stringToDate(dateString);
                    }
                } else if ("__type".equals(key) || "className".equals(key)) {
                    continue;
                } else {
                    // The server's ACL is stored like any other value, not as a pending change.
                    Object result = "ACL".equals(key) ? LASACL.fromJson(json.getJSONObject(key))
                            : JsonDecoder.decode(json.get(key));
                    // A decoded operation is flattened to its result, so fields hold plain values
                    // and not operations.
                    if (result instanceof ResultProcessor) {
                        result = ((ResultProcessor) result).getResult();
                    }
                    HandlerSlot value = null;
                    // The existing slot is reused so its pending handler survives for resolveField
                    // to re-apply.
                    if (fieldStates.containsKey(key)) {
                        value = fieldStates.get(key);
                    } else {
                        value = new HandlerSlot();
                    }
                    value.setValue(result);
                    fieldStates.put(key, value);
                    availableKeys.put(key, true);
                }
            }

            // If updatedAt is missing, fall back to createdAt
            if (updatedAtDate == null && createdAtDate != null) {
                updatedAtDate = createdAtDate;
            }
            // Containers are hashed after merging, so merged server data counts as unchanged.
            cacheContainers();
        } catch (JSONException e) {
            LASLog.e(TAG, e);
        }
    }

    /**
     * Returns whether or not this <code>LASObject</code> has changed and needs
     * to be saved.
     * 
     * @return <code>true</code> if this object needs to be saved.
     */
    public boolean isDirty() {
        return isDirtyDeep(true);
    }

    /**
     * Whether the object is dirty and (optionally) whether the descendant
     * objects are dirty.
     * 
     * @param considerChildren
     *            Whether to include the dirtiness of child objects in this
     *            calculation.
     * @return Whether the object is dirty.
     */
    public boolean isDirtyDeep(boolean considerChildren) {
        checkContainers();
        // This is not a pure query. checkContainers may record SetOperations for containers edited
        // in place. A transient object always counts as dirty.
        return dirty || isTransient() || hasPendingOps()
                || (considerChildren && hasDirtyChildren());
    }

    /**
     * Whether a key has been added or mutated (in this in-memory instance of the LASObject).
     * 
     * @param field
     *            The key to check for
     * @return Whether the key has been added or mutated.
     */
    public boolean isDirty(String field) {
        // Only recorded operations count. An in-place edit of a list or map shows up here only
        // after something runs checkContainers, such as isDirty() or encode().
        return pendingOps.containsKey(field);
    }

    public boolean containsKey(String key) {
        return fieldStates.containsKey(key);
    }

    /**
     * Whether this object has operations that haven't been sent to the server
     * yet.
     * 
     * @return Whether there are operations that need to be sent to the server.
     */
    boolean hasPendingOps() {
        return !pendingOps.isEmpty();
    }

    /**
     * Whether this object has no objectId yet.
     * @return {@code true} if the objectId is empty.
     */
    public boolean isTransient() {
        return TextUtils.isEmpty(getObjectId());
    }

    /**
     * Registers a specific LASObject subclass to return for the class name
     * given by its {@code @LASClassName} annotation.
     *
     * @param subclass
     *            The LASObject subclass to register.
     */
    public static void registerSubclass(Class<? extends LASObject> subclass) {
        String className = lookupClassName(subclass);
        if (className == null) {
            throw new IllegalArgumentException("No LASClassName annotation provided on " + subclass);
        }
        if (subclass.getDeclaredConstructors().length > 0) {
            // Subclasses can only be registered if there's an
            // accessible default constructor.
            try {
                if (!isAccessible(subclass.getDeclaredConstructor())) {
                    throw new IllegalArgumentException("Default constructor for " + subclass
                            + " is not accessible.");
                }
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("No default constructor provided for "
                        + subclass);
            }
        }

        // Add to the registry
        Class<? extends LASObject> previousClass = subclassRegistry.get(className);
        // An existing registration that is the same class or a subclass of this one is kept. For
        // example, registering LASUser after a custom subclass of LASUser does not downgrade the
        // registry.
        if (previousClass != null && subclass.isAssignableFrom(previousClass)) {
            return;
        }
        subclassRegistry.put(className, subclass);
        // The replaced class's cached singleton is reset after the put, so the next lookup is
        // created with the new class.
        if (previousClass != null && !subclass.equals(previousClass)) {
            // reset the cached current instance of the replaced class
            if (className.equals(lookupClassName(LASUser.class))) {
                LASUser.resetCurrentUser();
            } else if (className.equals(lookupClassName(LASInstallation.class))) {
                LASInstallation.resetCurrentInstallation();
            } else if (className.equals(lookupClassName(LASPassport.class))) {
                LASPassport.forgetCurrentPassport();
            }
        }
    }

    /**
     * Whether the given member is accessible for instantiation.
     * 
     * @param m
     *            The member to test.
     * @return {@code true} if accessible; {@code false} otherwise.
     */
    private static boolean isAccessible(Member m) {
        return Modifier.isPublic(m.getModifiers())
                || (m.getDeclaringClass().getPackage().getName().equals("com.teltavo.LAS")
                && !Modifier.isPrivate(m.getModifiers()) && !Modifier.isProtected(m.getModifiers()));
    }

    /**
     * Returns the class name for a LASObject subclass. You will need to use
     * this when creating <code>LASQuery</code>s for subclasses.
     *
     * @param clazz
     * @return className
     */
    static String lookupClassName(Class<? extends LASObject> clazz) {
        // A missing annotation returns null and nothing is cached, so the annotation is read again
        // on every such call.
        String className = classNameCache.get(clazz);
        if (className == null) {
            LASClassName annotation = clazz.getAnnotation(LASClassName.class);
            if (annotation == null) {
                return null;
            }
            className = annotation.value();
            classNameCache.put(clazz, className);
        }
        return className;
    }

    /**
     * Returns whether the given subclass is one of the special subclasses: {@code LASUser}
     * or {@code LASInstallation}, or {@code LASRole}, or {@code LASParam} or {@code LASPassport}
     *
     * @param clazz
     *            The subclass of {@code LASObject} to test against.
     * @return {@code true} if the given subclass is one of the special subclasses:
     *         {@code LASUser}, {@code LASInstallation}, {@code LASRole}, {@code LASParam} and
     *         {@code LASPassport}; {@code false} otherwise.
     */
    private static boolean isSpecialClass(Class<? extends LASObject> clazz) {
        // isAssignableFrom also accepts subclasses of these built-ins.
        return LASUser.class.isAssignableFrom(clazz) || LASInstallation.class.isAssignableFrom(clazz)
                || LASRole.class.isAssignableFrom(clazz) || LASParam.class.isAssignableFrom(clazz)
                || LASPassport.class.isAssignableFrom(clazz);
    }

    /**
     * Get the class name of the {@code LASObject}
     *
     * @return The class name of the {@code LASObject}.
     */
    public String getClassName() {
        return className;
    }

    /**
     * Returns a <code>Set</code> view of the keys contained in this object.
     * This does not include createdAt, updatedAt, or objectId. It does include
     * things like username and ACL.
     */
    public Set<String> keySet() {
        // This is a read-only live view of the field keys. objectId, createdAt and updatedAt are
        // kept outside fieldStates, so they never appear.
        return Collections.unmodifiableSet(fieldStates.keySet());
    }

    /**
     * Sets the ACL property for this object.
     *
     * @param acl
     */
    public void setACL(LASACL acl) {
        put("ACL", acl);
    }

    /**
     * sets the objectId of this object
     *
     * @param objectId
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * gets the objectId of this object
     *
     * @return objectId
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * gets the createdAt of this object
     *
     * @return createAt
     */
    public Date getCreatedAt() {
        if (createdAtDate == null) {
            return null;
        }
        return new Date(createdAtDate.getTime());
    }

    /**
     * gets the updateAt of this object
     *
     * @return updateAt
     */
    public Date getUpdatedAt() {
        if (updatedAtDate == null) {
            return null;
        }
        return new Date(updatedAtDate.getTime());
    }

    void checkKeyWritable(String key) {
        // A null key is rejected before the readonly and reserved-name checks.
        Validator.assertNotNull(key, "key");
        if (this instanceof IObjectReadOnly) {
            throw new IllegalArgumentException("object is readonly");
        }
        if (isProtectedKey(key)) {
            throw new IllegalArgumentException("Protected field \"" + key
                    + "\" could not be set or delete.");
        }
    }

    void applyOperation(String key, ResultProcessor operation) {
        if (!fieldStates.containsKey(key)) {
            fieldStates.put(key, new HandlerSlot());
        }
        Object oldValue = fieldStates.get(key).getValue();
        Object newValue = operation.process(oldValue, this, key);
        fieldStates.get(key).setValue(newValue);

        ResultProcessor oldOperation = fieldStates.get(key).getHandler();
        // chain merges the new operation with the one still pending, so each key keeps a single
        // combined operation until it is saved.
        ResultProcessor newOperation = operation.chain(oldOperation);
        fieldStates.get(key).setHandler(newOperation);

        // A delete keeps the slot but marks the key unavailable, so has() returns false while the
        // deletion is still pending.
        if (newOperation instanceof DeleteOperation) {
            availableKeys.put(key, false);
        } else {
            availableKeys.put(key, true);
        }

        pendingOps.put(key, newOperation);

        // The new value's hash is recorded here, so the next checkContainer does not see this
        // change again as an in-place edit.
        cacheContainer(key, newValue);
    }

    /**
     * Caches a hash of every container-typed field, so that later changes to
     * it can be detected and recorded as a {@link SetOperation}.
     */
    private void cacheContainers() {
        for (Map.Entry<String, HandlerSlot> entry : fieldStates.entrySet()) {
            Object value = entry.getValue().getValue();
            cacheContainer(entry.getKey(), value);
        }
    }

    /**
     * Compares every container-typed field with its cached hash and records
     * a set operation for each one that changed.
     */
    private void checkContainers() {
        for (Map.Entry<String, HandlerSlot> entry : fieldStates.entrySet()) {
            Object value = entry.getValue().getValue();
            checkContainer(entry.getKey(), value);
        }
    }

    /**
     * Every container value must have a cached hash. Storing a container in a way that bypasses
     * both applyOperation and mergeFromJSON makes this throw on the next check.
     */
    private void checkContainer(String key, Object value) {
        if (LASConfig.isContainerType(value)) {
            JsonHash cache = cachedContainers.get(key);
            if (cache == null) {
                throw new RuntimeException(getClass().getSimpleName()
                        + " contains container item that isn't cached.");
            }
            JsonHash hash = null;
            try {
                hash = new JsonHash(value);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // Any change to the container's contents replaces the whole field with a SetOperation.
            // No element-level operation is produced.
            if (!cache.equals(hash)) {
                applyOperation(key, new SetOperation(value));
            }
        } else {
            // The field no longer holds a container, so its stale hash is dropped.
            cachedContainers.remove(key);
        }
    }

    private void cacheContainer(String key, Object value) {
        if (LASConfig.isContainerType(value)) {
            JsonHash hash;
            try {
                hash = new JsonHash(value);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            cachedContainers.put(key, hash);
        }
    }

    /**
     * Adds an object to the end of the array associated with a given key.
     * <p>
     * This functionality is not available for LASRelation.
     * </p>
     * 
     * @param field
     *            The field.
     * @param item
     *            The new item to add to the current array.
     */
    public void add(String field, Object item) {
        // A single item is wrapped as a one-element list, so it behaves exactly like addAll.
        addAll(field, Arrays.asList(item));
    }

    /**
     * Adds all the objects in the collection to the end of the array associated
     * with a given key.
     * <p>
     * This functionality is not available for LASRelation.
     * </p>
     * 
     * @param field
     *            The field.
     * @param items
     *            The collection of objects to be appended to the array.
     */
    public void addAll(String field, Collection<?> items) {
        checkKeyWritable(field);
        applyOperation(field, new AddOperation(items));
    }

    /**
     * Adds an object to the array associated with a given key, only if it is
     * not already present in the array. The position of the insert is not
     * guaranteed.
     * <p>
     * This functionality is not available for LASRelation.
     * </p>
     * 
     * @param field
     *            The field.
     * @param item
     *            The object to add.
     */
    public void addUnique(String field, Object item) {
        addAllUnique(field, Arrays.asList(item));
    }

    /**
     * Adds all the objects to the array associated with a given key, only if it
     * is not already present in the array. The position of the insert is not
     * guaranteed.
     * <p>
     * This functionality is not available for LASRelation.
     * </p>
     * 
     * @param field
     *            The field.
     * @param items
     *            The objects to add.
     */
    public void addAllUnique(String field, Collection<?> items) {
        checkKeyWritable(field);
        applyOperation(field, new AddUniqueOperation(items));
    }

    /**
     * Removes all occurrences of the given objects from an array field.
     * <p>
     * This functionality is not available for LASRelation.
     * </p>
     * 
     * @param field
     *            The field.
     * @param items
     *            The objects to remove.
     */
    public void removeAll(String field, Collection<?> items) {
        checkKeyWritable(field);
        applyOperation(field, new RemoveOperation(items));
    }

    /**
     * Whether this object has actual data.
     *
     * @return Whether this object has actual data.
     */
    public boolean isDataAvailable() {
        return dataAvailable;
    }

    /**
     * A key counts as loaded while its entry exists in availableKeys, even when that entry is
     * false after a pending delete.
     */
    private boolean hasDataFor(String key) {
        return isDataAvailable() || availableKeys.containsKey(key);
    }

    /**
     * Throws an exception if there is no data for the given key.
     */
    private void assertHasData(String key) {
        // On a reference without data, reading a key that was never merged or set throws instead
        // of returning null.
        if (!hasDataFor(key)) {
            throw new IllegalStateException(getClass().getSimpleName()
                    + " has no data for this key.  Call fetchInBackground() to get the data.");
        }
    }

    /**
     * Applies the default ACL to this object, if there is one and it should
     * be applied.
     */
    void applyDefaultACL() {
        if (shouldApplyDefaultACL() && LASACL.getCurrentACL() != null) {
            setACL(LASACL.getCurrentACL());
        }
    }

    /**
     * Get the {@code LASACL} governing this object.
     */
    public LASACL getACL() {
        return getACLResolved(false);
    }

    /**
     * Get the {@code LASACL} governing this object, replacing a shared ACL
     * with a copy if requested.
     */
    private LASACL getACLResolved(boolean copyIfShared) {
        Object value = get("ACL");
        if (value == null) {
            return null;
        }
        if (!(value instanceof LASACL)) {
            // The "ACL" key may hold only a LASACL. Anything else throws on read.
            throw new RuntimeException("only ACLs can be stored in the ACL key");
        }
        // A shared ACL is copied before it is handed out for editing, so changes do not leak into
        // the shared instance.
        if (copyIfShared && ((LASACL) value).isShared()) {
            LASACL resolved = ((LASACL) value).copy();
            setACL(resolved);
            return resolved;
        } else {
            return (LASACL) value;
        }
    }

    /**
     * Creates an instance of a {@code LASObject}. If sub-classing LASObject by annotating the
     * <code>@LASClassName</code> annotation is preferred, use
     * {@link #create(Class)} instead.
     *
     * @param className
     */
    @SuppressWarnings("unchecked")
    public static <T extends LASObject> T create(String className) {
        if (subclassRegistry.containsKey(className)) {
            try {
                // A registered name is instantiated through the subclass's no-arg constructor.
                // Checked failures are wrapped, and runtime exceptions pass through unchanged.
                return (T) subclassRegistry.get(className).newInstance();
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new RuntimeException("Failed to create instance of subclass.", e);
            }
        } else {
            return (T) new LASObject(className);
        }
    }

    /**
     * Create an instance of a {@code LASObject}. This is preferred over
     * {@link #create(String)} by annotating the <code>@LASClassName</code>
     * annotation to declare a subclass.
     */
    public static <T extends LASObject> T create(Class<T> subclass) {
        return create(lookupClassName(subclass));
    }

    /**
     * Creates a reference to an existing LASObject for use in creating
     * associations between LASObjects. Calling isDataAvailable on this object
     * returns false unless the objectId is empty.
     *
     * @param className
     *            The object's class.
     * @param objectId
     *            The object id for the referenced object.
     * @return A LASObject without data.
     */
    public static <T extends LASObject> T createWithoutData(String className, String objectId) {
        Validator.assertNotNull(objectId, "ObjectId");

        LASObject object = create(className);
        // A reference stands for a stored object, so the default ACL the constructor gives new
        // objects is taken off again.
        if (object.shouldApplyDefaultACL() && LASACL.getCurrentACL() != null) {
            object.fieldStates.remove("ACL");
            object.pendingOps.remove("ACL");
            object.availableKeys.remove("ACL");
        }

        // A reference must start clean. Any operation recorded by the constructor would be sent
        // along with the referenced object.
        if (object.hasPendingOps())
            throw new IllegalArgumentException("A LASObject subclass default constructor "
                    + "must not make changes to the object that cause it to be dirty.");

        object.setObjectId(objectId);
        // An empty objectId keeps the object marked as having data, so it behaves like a new local
        // object.
        if (!TextUtils.isEmpty(objectId)) {
            // this isn't a local object
            object.setDataAvailable(false);
        }

        @SuppressWarnings("unchecked")
        T castedObject = (T) object;
        return castedObject;
    }

    /**
     * Creates a reference to an existing {@code LASObject} for use in creating
     * associations between {@code LASObjects}. This is preferred over
     * {@link #createWithoutData(String,String)} by annotating the
     * <code>@LASClassName</code> annotation.
     *
     * @param subclass
     *            The LASObject subclass for the object.
     * @param objectId
     *            The object id for the referenced object.
     * @return A LASObject reference without data.
     */
    public static <T extends LASObject> T createWithoutData(Class<T> subclass, String objectId) {
        Validator.assertNotNull(subclass, "Class", false);
        return createWithoutData(lookupClassName(subclass), objectId);
    }

    /**
     * Sets a key with given value to this object.
     *
     * @param key
     *            The key.
     * @param value
     *            The value. Throws an exception when its type is not supported.
     */
    public void put(String key, Object value) {
        // The writable check runs first, so readonly objects and reserved keys are rejected before
        // the value is validated.
        checkKeyWritable(key);
        Validator.assertNotNull(key, "Key", false);
        Validator.assertNotNull(value, "Value", true);
        if (!LASConfig.isSupportedType(value)) {
            throw new IllegalArgumentException("invalid type for value: " + value.getClass().toString());
        }
        applyOperation(key, new SetOperation(value));
    }

    /**
     * Set a single key of this object without any validation.
     *
     * @param key
     * @param value
     */
    public void setUnchecked(String key, Object value) {
        // Readonly, reserved-key and type checks are skipped. A pending operation is still
        // recorded, so the field becomes dirty.
        applyOperation(key, new SetOperation(value));
    }

    /**
     * Returns the value associated with the key.
     *
     * @return The value associated with the key.
     */
    public Object get(String key) {
        return getValue(key, true);
    }

    /*
     * A helper function which lets you disable data checking.
     */
    Object getValue(String key, boolean checkData) {
        if (checkData) {
            assertHasData(key);
        }
        if (!fieldStates.containsKey(key)) {
            return null;
        }
        Object value = fieldStates.get(key).getValue();
        // Reading a shared ACL replaces it with a copy through setACL. So a plain get("ACL")
        // records a pending operation and makes the object dirty.
        if (value instanceof LASACL && key.equals("ACL")) {
            LASACL acl = (LASACL) value;
            if (acl.isShared()) {
                LASACL fixed = acl.copy();
                setACL(fixed);
                return getACL();
            } else {
                return value;
            }
        } else if (value instanceof LASRelation) {
            // This allows the LASRelation to check that it's consistent
            ((LASRelation<?>) value).ensureParentAndKey(this, key);
            return value;
        } else {
            return value;
        }
    }

    /**
     * Access a JSONObject field with the given key.
     *
     * @param key
     *            The key to access the value for.
     * @return The JSONObject associated with the key.
     */
    public JSONObject getJSONObject(String key) {
        assertHasData(key);
        if (!fieldStates.containsKey(key)) {
            return null;
        }
        Object value = fieldStates.get(key).getValue();
        if (value instanceof Map) {
            // Convert the map and store the converted value
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            value = ObjectJsonEncoder.encodeValue(map, SaveOptions.defaults());
            // The converted JSONObject is stored back through setUnchecked, so reading a Map field
            // this way marks it dirty.
            setUnchecked(key, value);
        }
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        } else {
            return null;
        }
    }

    /**
     * Deletes a field with given key.
     *
     * @param field
     *            The key.
     */
    public void delete(String field) {
        checkKeyWritable(field);
        // A field whose value is null or absent records no delete operation.
        if (get(field) != null) {
            applyOperation(field, DeleteOperation.create());
        }
    }

    public void clear() {
        // delete only updates existing slots, so iterating this live view is not disrupted. Fields
        // already null are skipped by delete.
        for (String key : keySet()) {
            delete(key);
        }
    }

    /**
     * Test whether the given field exists in this object.
     *
     * @param field
     *            The field name.
     * @return {@code true} if the field exists.
     */
    public boolean has(String field) {
        // true only when the key was loaded or set and its last operation was not a delete.
        return fieldStates.containsKey(field) && availableKeys.containsKey(field)
                && availableKeys.get(field);
    }

    /**
     * Atomically increments the given field.
     * <p>
     * This functionality is not available for LASRelation.
     * </p>
     * 
     * @param field
     *            The field to increment.
     */
    public void increment(String field) {
        increment(field, 1);
    }

    /**
     * Atomically increments the given field with the given amount.
     * <p>
     * This functionality is not available for LASRelation.
     * </p>
     * 
     * @param field
     *            The field to increment.
     * @param amount
     *            The amount to increment.
     */
    public void increment(String field, Number amount) {
        checkKeyWritable(field);
        applyOperation(field, new IncrementOperation(amount));
    }

    /**
     * Access the LASObject value for the given key.
     *
     * @param key
     *            The key to access the value for.
     * @return The LASObject value associated with the key.
     */
    public LASObject getLASObject(String key) {
        Object value = get(key);
        if (value instanceof LASObject) {
            return (LASObject) value;
        } else {
            return null;
        }
    }

    /**
     * Access the {@code LASFile} value associated to the key
     *
     * @param key
     *            The key to access the value for.
     * @return The {@code LASFile} value associated with the key. Or {@code null}
     *         if not found.
     */
    public LASFile getLASFile(String key) {
        Object value = get(key);
        if (value instanceof LASFile) {
            return (LASFile) value;
        } else {
            return null;
        }
    }

    /**
     * Access the {@code LASGeoPoint} value for the given key.
     *
     * @param key
     *            The key to access the value for.
     * @return The {@code LASGeoPoint} value associated with the key.
     */
    public LASGeoPoint getLASGeoPoint(String key) {
        Object value = get(key);
        if (value instanceof LASGeoPoint) {
            return (LASGeoPoint) value;
        } else {
            return null;
        }
    }

    /**
     * Access or create a relation for a key field.
     *
     * @param key
     *            The key to access the relation for.
     * @return The <code>LASRelation</code> value associated with the key.
     */
    @SuppressWarnings("unchecked")
    public <T extends LASObject> LASRelation<T> getRelation(String key) {
        Object value;
        // A relation is stored directly, without an operation or a container hash. Any earlier
        // non-relation value is replaced without becoming a pending change.
        if (fieldStates.containsKey(key)) {
            value = fieldStates.get(key).getValue();
            if (value instanceof LASRelation) {
                ((LASRelation<T>) value).ensureParentAndKey(this, key);
                return (LASRelation<T>) value;
            }
            // otherwise continue on and overwrite the previous value
        }
        LASRelation<T> relation = new LASRelation<T>(this, key);
        HandlerSlot state = new HandlerSlot();
        state.setValue(relation);
        fieldStates.put(key, state);
        return relation;
    }

    /**
     * Access the LASUser value for the given key.
     *
     * @param key
     *            The key to access the value for.
     * @return The LASUser value associated with the key.
     */
    public LASUser getLASUser(String key) {
        Object value = get(key);
        if (value instanceof LASUser) {
            return (LASUser) value;
        } else {
            return null;
        }
    }

    /**
     * Access the boolean value for the given key.
     *
     * @param key
     *            The key to access the value for.
     * @return The boolean value associated with the key. If the value is not a
     *         {@code Boolean}, {@code false} will be returned.
     */
    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else {
            return false;
        }
    }

    /**
     * Access the <code>Date</code> value for the given key.
     *
     * @param key
     *            The key to access the value for.
     * @return The <code>Date</code> value associated with the key. If the value
     *         is not a <code>Date</code>, {@code null} will be returned.
     */
    public Date getDate(String key) {
        Object value = get(key);
        if (value instanceof Date) {
            return (Date) value;
        } else {
            return null;
        }
    }

    /**
     * Access the {@code JSONArray} value associated to key. If value is a {@code List}, encode
     * it into a corresponding {@code JSONArray} object and set it into current object.
     *
     * @param key
     *            The key to access the value for.
     * @return The {@code JSONArray} value associated with the key. If the value
     *         is not a {@code JSONArray}, {@code null} will be returned.
     */
    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        } else if (value instanceof List) {
            JSONArray array = (JSONArray) ObjectJsonEncoder.encodeValue(value, SaveOptions.defaults());
            // Storing the converted array records a SetOperation, so this getter can make the
            // object dirty.
            setUnchecked(key, array);
            return array;
        } else {
            return null;
        }
    }

    /**
     * Access the list value for the given key.
     *
     * @param key
     *            The key to access the value for.
     * @param <T>
     *            The type for each element in the <code>List</code>.
     * @return The {@code List} value associated with the key. If the value is not
     *         a <code>List</code>, {@code null} will be returned.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            // Convert the array and store the converted value
            List<?> list = JsonDecoder.parseArray((JSONArray) value);
            // The converted list replaces the JSONArray and records a pending operation. Later
            // reads return the same list instance.
            setUnchecked(key, list);
            return (List<T>) list;
        } else if (value instanceof List) {
            return (List<T>) value;
        } else {
            return null;
        }
    }

    /**
     * Access the Map value for the given key.
     *
     * @param key
     *            The key to access the value for.
     * @param <V>
     *            The type for each value in the {@code Map}.
     * @return The {@code Map} value associated with the key. If the value is not
     *         a <code>Map</code>, {@code null} will be returned.
     */
    @SuppressWarnings("unchecked")
    public <V> Map<String, V> getMap(String key) {
        Object value = get(key);
        if (value instanceof JSONObject) {
            // Unlike getList, the parsed map is not stored back, so each call on a JSONObject
            // field builds a new map.
            return (Map<String, V>) JsonDecoder.parseMap((JSONObject) value);
        } else if (value instanceof Map) {
            return (Map<String, V>) value;
        } else {
            return null;
        }
    }

    /**
     * Access the byte value for the given key.
     *
     * @param key
     *            The key to access the value for.
     * @return The bytes value associated with the key. If the value is not
     *         a byte array, {@code null} will be returned.
     */
    public byte[] getBytes(String key) {
        Object value = get(key);
        if (value instanceof byte[]) {
            return (byte[]) value;
        } else {
            return null;
        }
    }

    /**
     * Access the string value for the given key.
     *
     * @param key
     *            The key to access the value for.
     * @return The string value associated with the key. If the value is not a
     *         string, {@code null} will be returned.
     */
    public String getString(String key) {
        Object value = get(key);
        if (value instanceof String) {
            return (String) value;
        } else {
            return null;
        }
    }

    /**
     * Access the double value for the given key.
     *
     * @param key
     *            The key to access the value for.
     * @return The double value associated with the key. If the value is not
     *         numerical, {@code 0.0} will be returned.
     */
    public double getDouble(String key) {
        // A missing key and a non-numeric value both give 0.0, so use getNumber or has to tell
        // them apart from a stored zero.
        Number number = getNumber(key);
        if (number != null) {
            return number.doubleValue();
        } else {
            return 0.0;
        }
    }

    /**
     * Access the integer value for the given key.
     *
     * @param key
     *            The key to access the value for.
     * @return The integer value associated with the key. If the value is not
     *         numerical, {@code 0} will be returned.
     */
    public int getInt(String key) {
        Number number = getNumber(key);
        if (number != null) {
            // intValue narrows larger numbers. For example, a Long of 4294967297 returns 1.
            return number.intValue();
        } else {
            return 0;
        }
    }

    /**
     * Access the long value for the given key.
     *
     * @param key
     *            The key to access the value for.
     * @return The long value associated with the key. If the value is not
     *         numerical, {@code 0L} will be returned.
     */
    public long getLong(String key) {
        Number number = getNumber(key);
        if (number != null) {
            return number.longValue();
        } else {
            return 0;
        }
    }

    /**
     * Access the Number value for the given key.
     *
     * @param key
     *            The key to access the value for.
     * @return The Number value associated with the key. If the value is not a
     *         Number, {@code null} will be returned.
     */
    public Number getNumber(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return (Number) value;
        } else {
            return null;
        }
    }

    @Override
    public int hashCode() {
        // Objects with an objectId hash by class name and objectId.
        // Use class name in the hash code in case of someone doing
        // Cat.createWithoutData("Dog", objectId);
        if (TextUtils.isEmpty(objectId)) {
            // A transient object uses identity hashing, and its hash changes once an objectId is
            // set. Do not keep it in a hash-based collection across a save.
            return super.hashCode();
        }
        final int prime = 31;
        int result = 1;
        // For example, the result is 31 * (31 * 1 + className.hashCode()) + objectId.hashCode(),
        // so the same id under two class names hashes differently.
        result = prime * result + ((getClassName() == null) ? 0 : getClassName().hashCode());
        result = prime * result + ((objectId == null) ? 0 : objectId.hashCode());
        return result;
    }

    /**
     * Registers the built-in subclasses of LASObject.
     */
    static void registerDefaultSubclasses() {
        registerSubclass(LASUser.class);
        registerSubclass(LASRole.class);
        registerSubclass(LASInstallation.class);
        registerSubclass(LASParam.class);
        registerSubclass(LASPassport.class);
        // LASCreative is not one of the special classes, so it can be instantiated only after this
        // registration.
        registerSubclass(LASCreative.class);
    }

    /**
     * Whether the default ACL should be applied when the object is created.
     *
     * @return if it should apply default ACL.
     */
    boolean shouldApplyDefaultACL() {
        return true;
    }

    /**
     * Setting dirty flag for current object.
     *
     * @param dirty
     */
    public void markDirty(boolean dirty) {
        // The flag can only be raised. Nothing in this class clears it, so markDirty(false) has no
        // effect.
        if (dirty) {
            this.dirty = true;
        }
    }

    /**
     * Merges data returned by the server into this object.
     *
     * @param data
     */
    public void mergeFromServer(JSONObject data) {
        // The "number" key is not merged.
        if (data.has("number")) {
            // This removes the key from the caller's JSONObject as well.
            data.remove("number");
        }
        mergeFromJSON(data, false);
        // resolveAll runs after the merge, so unsent local operations are re-applied on top of the
        // server values.
        resolveAll();
    }

    /**
     * Replaces this object's data with complete data from the server.
     *
     * @param data
     */
    public void replaceFromServer(final JSONObject data) {
        replaceFromJSON(data, true);
    }

    /**
     * Loads complete data from the JSON, then lets a subclass read the fields it keeps itself.
     */
    public void fromJson(JSONObject json) {
        replaceFromServer(json);
        readFromJson(json);
    }

    /**
     * Hook for subclasses that keep fields of their own; nothing here.
     */
    public void readFromJson(JSONObject json) {
    }

    private JSONObject rawResponse;

    /**
     * Keeps the whole response this object was read from.
     */
    public void setRawResponse(JSONObject rawResponse) {
        this.rawResponse = rawResponse;
    }

    /**
     * Replace data directly from JSON, instead of merge.
     *
     * @param json
     * @param completeData
     */
    public void replaceFromJSON(final JSONObject json, final boolean completeData) {
        // Complete data drops every field without a pending operation, so fields missing from the
        // server disappear. Locally changed fields are kept and re-applied.
        if (completeData) {
            Iterator<Map.Entry<String, HandlerSlot>> it = fieldStates.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, HandlerSlot> entry = it.next();
                if (entry.getValue().getHandler() == null) {
                    it.remove();
                }
            }
        } else {
            // With partial data, only fields that the JSON replaces are dropped. Untouched fields
            // stay.
            for (Iterator<Map.Entry<String, HandlerSlot>> it = fieldStates.entrySet().iterator(); it
                    .hasNext();) {
                Map.Entry<String, HandlerSlot> entry = it.next();
                if (json.has(entry.getKey()) && entry.getValue().getHandler() == null) {
                    it.remove();
                }
            }
        }

        mergeFromJSON(json, completeData);
        resolveAll();
    }

    public void beforeSave() {
        // Do nothing
    }

    /**
     * The reserved names cannot be set or deleted through the checked paths, since
     * checkKeyWritable rejects them.
     */
    boolean isProtectedKey(String name) {
        return reservedKeys.contains(name);
    }

    List<String> getReservedKeys() {
        return reservedKeys;
    }

    /**
     * This returns the live map, not a copy. Changes made through it bypass operations and
     * container hashing.
     */
    public static Map getFieldStates(LASObject lasObject) {
        return lasObject.fieldStates;
    }

    public static void collectSaveTargetsRecursive(Object child, List saveList, List fileList, IdentityHashMap seen, IdentityHashMap seenEver) {
        collectSaveTargetsInner(child, saveList, fileList, seen, seenEver);
    }
}
