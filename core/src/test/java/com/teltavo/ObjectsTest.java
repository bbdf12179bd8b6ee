/*
 * Round-trips LASObject data through LASDataManager and LASQueryManager against the test server,
 * turning each callback-based call into a Result that the test reads. The helpers save, fetch,
 * fetchAll and count wrap the background calls. save reads its own result, while the others return
 * the Result so a test can read either the value or the error. The tests cover typed fields,
 * nested objects, files and relations, the field operations sent on save, bulk save, fetch and
 * delete, and the split of a large save into batches.
 */
package com.teltavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltavo.callback.CountCallback;
import com.teltavo.callback.DeleteCallback;
import com.teltavo.callback.FindCallback;
import com.teltavo.callback.GetCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.exception.LASException;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** J2 one object, J3 many objects, the field ops on the wire, the batch split at 50. */
public class ObjectsTest extends SdkTestBase {

    /**
     * Calls r.get() before returning, so the saved state is in place for the caller's next
     * assertions.
     */
    static void save(LASObject o) {
        final Result<Void> r = new Result<>();
        LASDataManager.saveInBackground(o, new SaveCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        });
        r.get();
    }

    /**
     * Returns the Result unread, so a test can call get() for the fetched object or error() for a
     * failure, such as after a delete.
     */
    static <T extends LASObject> Result<T> fetch(T o) {
        final Result<T> r = new Result<>();
        LASDataManager.fetchInBackground(o, new GetCallback<T>() {
            @Override
            public void done(T object, LASException e) {
                r.set(object, e);
            }
        });
        return r;
    }

    static Result<List<LASObject>> fetchAll(List<LASObject> list) {
        final Result<List<LASObject>> r = new Result<>();
        LASDataManager.fetchAllInBackground(list, new FindCallback<LASObject>() {
            @Override
            public void done(List<LASObject> results, LASException e) {
                r.set(results, e);
            }
        });
        return r;
    }

    static Result<Integer> count(LASQuery<LASObject> q) {
        final Result<Integer> r = new Result<>();
        LASQueryManager.countInBackground(q, new CountCallback() {
            @Override
            public void done(int count, LASException e) {
                r.set(count, e);
            }
        });
        return r;
    }

    @Test
    public void oneObjectSaveFetchDelete() {
        Date when = new Date(1700000000123L);
        LASObject child = new LASObject("Child");
        child.put("name", "kid");
        LASFile file = new LASFile("a.txt", "hello".getBytes());
        LASObject o = new LASObject("Item");
        o.put("title", "first");
        o.put("when", when);
        o.put("raw", new byte[]{1, 2, 3});
        o.put("where", new LASGeoPoint(1.5, 2.5));
        // The child object and the file are unsaved here, yet the assertions after save expect
        // both to have an id or URL from this one save of the parent.
        o.put("child", child);
        o.put("file", file);
        // The relation is read from the object, changed, and put back, so the later fetch returns
        // likes as a LASRelation.
        LASRelation<LASObject> likes = o.getRelation("likes");
        likes.add(child);
        o.put("likes", likes);
        save(o);
        assertNotNull(o.getObjectId());
        assertNotNull(child.getObjectId());
        assertNotNull(file.getUrl());
        assertFalse(o.isDirty());

        LASObject copy = fetch(LASObject.createWithoutData("Item", o.getObjectId())).get();
        assertEquals("first", copy.getString("title"));
        assertEquals(when, copy.getDate("when"));
        assertArrayEquals(new byte[]{1, 2, 3}, copy.getBytes("raw"));
        assertEquals(2.5, copy.getLASGeoPoint("where").getLongitude(), 0);
        assertEquals(child.getObjectId(), copy.getLASObject("child").getObjectId());
        assertEquals(file.getUrl(), copy.getLASFile("file").getUrl());
        assertNotNull(copy.getCreatedAt());
        assertTrue(copy.get("likes") instanceof LASRelation);
        // The fetched copy gives its id only through getObjectId, not as one of its keys.
        assertFalse(copy.keySet().contains("objectId"));

        final Result<Void> d = new Result<>();
        LASDataManager.deleteInBackground(o, new DeleteCallback() {
            @Override
            public void done(LASException e) {
                d.set(null, e);
            }
        });
        d.get();
        // After the delete, fetching by the same id fails with code 101. The bulk test expects the
        // same code after deleteAllInBackground.
        assertEquals(101, fetch(LASObject.createWithoutData("Item", o.getObjectId())).error().getCode());
    }

    @Test
    public void fieldOpsOnTheWireAndBack() {
        LASObject o = new LASObject("Item");
        // Before the first save, n gets +1 and then +2, so the fetched value is 3.
        o.increment("n");
        o.increment("n", 2);
        o.add("l1", "a");
        o.addUnique("l2", "a");
        o.put("l3", Arrays.asList("a", "b", "a"));
        o.put("gone", "x");
        save(o);
        assertEquals(3, fetch(LASObject.createWithoutData("Item", o.getObjectId())).get().getInt("n"));

        // Another +2 on the saved 3 gives 5. l2 already holds a, so addAllUnique adds only c.
        // Removing a from [a, b, a] leaves [b].
        o.increment("n", 2);
        o.add("l1", "b");
        o.addAllUnique("l2", Arrays.asList("a", "c"));
        o.removeAll("l3", Arrays.asList("a"));
        o.delete("gone");
        o.put("s", "set");
        save(o);
        LASObject copy = fetch(LASObject.createWithoutData("Item", o.getObjectId())).get();
        // The same values are checked on the local object and on the fetched copy, so the local
        // view after save must agree with the server.
        for (LASObject x : Arrays.asList(o, copy)) {
            assertEquals(5, x.getInt("n"));
            assertEquals(Arrays.asList("a", "b"), x.getList("l1"));
            assertEquals(Arrays.asList("a", "c"), x.getList("l2"));
            assertEquals(Arrays.asList("b"), x.getList("l3"));
            assertFalse(x.has("gone"));
            assertEquals("set", x.getString("s"));
        }
        assertFalse(o.isDirty());
    }

    @Test
    public void manyObjectsSaveFetchDelete() {
        List<LASObject> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            LASObject o = new LASObject("Item");
            o.put("i", i);
            list.add(o);
        }
        final Result<Void> s = new Result<>();
        LASDataManager.saveAllInBackground(list, new SaveCallback() {
            @Override
            public void done(LASException e) {
                s.set(null, e);
            }
        });
        s.get();
        List<LASObject> refs = new ArrayList<>();
        for (LASObject o : list) {
            assertFalse(o.isDirty());
            refs.add(LASObject.createWithoutData("Item", o.getObjectId()));
        }
        List<LASObject> found = fetchAll(refs).get();
        assertEquals(3, found.size());
        // fetchAll returns the objects in the order of refs, so the third one holds i = 2.
        assertEquals(2, found.get(2).getInt("i"));

        // Saved objects that refer to each other
        list.get(0).put("peer", list.get(1));
        list.get(1).put("peer", list.get(0));
        // Saving only the first object also saves the second through the peer reference, and the
        // cycle between them does not stop the save: both come back not dirty.
        save(list.get(0));
        assertFalse(list.get(0).isDirty());
        assertFalse(list.get(1).isDirty());

        final Result<Void> d = new Result<>();
        LASDataManager.deleteAllInBackground(list, new DeleteCallback() {
            @Override
            public void done(LASException e) {
                d.set(null, e);
            }
        });
        d.get();
        assertEquals(101, fetchAll(refs).error().getCode());
    }

    /** The first batch holds list positions 0..49: one failed entry there stops the later batches. */
    @Test
    public void batchSplitsAtFifty() {
        // An id the server does not have, placed at position 0; it has a change, so it is sent in
        // the save.
        LASObject ghost = LASObject.createWithoutData("Item", "noSuchId");
        ghost.put("a", 1);
        List<LASObject> list = new ArrayList<>();
        list.add(ghost);
        // The 59 new objects make 60 in all: positions 0..49 form the first batch and 50..59 a
        // second one.
        for (int i = 0; i < 59; i++) {
            list.add(new LASObject("Item"));
        }
        final Result<Void> s = new Result<>();
        LASDataManager.saveAllInBackground(list, new SaveCallback() {
            @Override
            public void done(LASException e) {
                s.set(null, e);
            }
        });
        // Only an error is expected here; its code is not checked.
        s.error();
        // The first batch's 49 new objects are stored despite the failed entry, while none of the
        // second batch's ten are.
        assertEquals(49, (int) count(LASQuery.<LASObject>getQuery("Item")).get());
        // Position 50 is the first object of the second batch, so it never received an id.
        assertNull(list.get(50).getObjectId());
    }
}
