/*
 * Turns save, fetch and delete requests on LASObjects into GenericCommand or query requests, each
 * run by execute2, with the result going to a callback. A save first gathers the objects and files
 * to save. Files are uploaded one at a time through LASFileManager, each upload starting from the
 * previous upload's callback, and the objects are saved in batches only after the last file
 * succeeds. The first error goes to callback.internalDone and stops the chain. The public
 * raw-typed saveFilesInBackground and saveBatchInBackground are the entry points that these
 * callbacks call.
 */
package com.teltavo;

import android.text.TextUtils;

import com.teltavo.callback.DeleteCallback;
import com.teltavo.callback.FindCallback;
import com.teltavo.callback.GetCallback;
import com.teltavo.callback.LASCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.Validator;

import java.util.ArrayList;
import java.util.List;

import unnamed.AbstractCommand;
import unnamed.GenericCommand;

public final class LASDataManager {
    private LASDataManager() {
    }

    private static void checkObjectType(final LASObject obj) {
        if (LASRole.class.isInstance(obj)) {
        } else if (AbstractUser.class.isInstance(obj)) {
        } else if (LASInstallation.class.isInstance(obj)) {
        } else if (LASParam.class.isInstance(obj)) {
        }
    }

    public static void saveInBackground(LASObject obj) {
        LASDataManager.saveInBackground(obj, null);
    }

    /**
     * Saves obj together with the objects and files that LASObject.collectSaveTargetsFor finds for
     * it.
     */
    public static void saveInBackground(LASObject obj, final SaveCallback callback) {
        checkObjectType(obj);
        saveObjectTree(obj, callback);
    }

    /**
     * Saves the list of objects to the server in a background thread. This is preferable to using saveAll, unless your code is already running from a background thread.
     */

    public static <T extends LASObject> void saveAllInBackground(List<T> objects) {
        LASDataManager.saveAllInBackground(objects, null);
    }
    /**
     * Gathers save targets for the whole list into one object list and one file list, so shared
     * targets are handled in one chain. The factory's SAVE command is used only when a batch holds
     * a single object.
     */
    public static <T extends LASObject> void saveAllInBackground(List<T> objects, final SaveCallback callback) {
        final List<LASObject> objectList = new ArrayList<>();
        final List<LASFile> fileList = new ArrayList<>();
        LASObject.collectSaveTargetsList(objects, objectList, fileList);
        final RequestFactory<T> requestFactory = new RequestFactory<T>() {
            @Override
            public AbstractCommand createRequest(T object) {
                return new GenericCommand<>(AbstractCommand.CommandType.SAVE, object);
            }
        };
        if (fileList.isEmpty()) {
            saveBatch(objectList, callback, requestFactory);
        } else {
            saveFilesSequentially(requestFactory, fileList, objectList, 0, callback);
        }
    }

    /**
     * Requires startIndex to be below fileList.size(); both builders start at 0 only when the file
     * list is not empty. For example, with 3 files, file 0 is uploaded, its callback starts file
     * 1, then file 2, and since 2 + 1 equals the size, the object batches follow.
     */
    private static <T extends LASObject> void saveFilesSequentially(final RequestFactory<T> requestFactory, final List<LASFile> fileList, final List<LASObject> objectList, final int startIndex, final SaveCallback callback) {
        LASFileManager.saveInBackground(fileList.get(startIndex), new SaveCallback() {
            @Override
            public void done(LASException e) {
                if (e != null) {
                    if (callback != null) {
                        // The objects are not saved when any file upload fails.
                        callback.internalDone(null, e);
                    }
                } else {
                    if (startIndex + 1 < fileList.size()) {
                        saveFilesInBackground(requestFactory, fileList, objectList, startIndex + 1, callback);
                    } else {
                        saveBatchInBackground(objectList, callback, requestFactory);
                    }
                }
            }
        });
    }

    private static <T extends LASObject> void saveObjectTree(final T target, final SaveCallback callback) {
        final List<LASObject> objectList = new ArrayList<>();
        final List<LASFile> fileList = new ArrayList<>();
        LASObject.collectSaveTargetsFor(target, objectList, fileList);
        final RequestFactory<T> requestFactory = new RequestFactory<T>() {
            @Override
            public AbstractCommand createRequest(T object) {
                return new GenericCommand<>(AbstractCommand.CommandType.SAVE, object);
            }
        };
        if (fileList.isEmpty()) {
            saveBatch(objectList, callback, requestFactory);
        } else {
            saveFilesSequentially(requestFactory, fileList, objectList, 0, callback);
        }
    }

    /**
     * Like saveObjectTree, but the caller supplies the factory, so a lone object can be saved with
     * a command other than a plain SAVE. M does not have to match the target's type T.
     */
    static <T extends LASObject, M extends LASObject> void saveObjectTreeWith(final T target,
                                                                                   final SaveCallback callback, final RequestFactory<M> requestFactory) {
        final List<LASObject> objectList = new ArrayList<>();
        final List<LASFile> fileList = new ArrayList<>();
        LASObject.collectSaveTargetsFor(target, objectList, fileList);
        if (fileList.isEmpty()) {
            saveBatch(objectList, callback, requestFactory);
        } else {
            saveFilesSequentially(requestFactory, fileList, objectList, 0, callback);
        }
    }

    // Saves up to 50 objects in one batch request and the rest in following batches.
    private static <M extends LASObject> void saveBatch(final List<LASObject> objectList, final SaveCallback callback, final RequestFactory<M> requestFactory) {
        final List<LASObject> batchObjects = new ArrayList<>();
        final List<LASObject> remainingObjects = new ArrayList<>();
        int index = 0;
        for (LASObject obj : objectList) {
            // index counts every object in the list, so only objects at positions below 50 that
            // contain transient data go into this batch. For example, 120 such objects give
            // batches of 50, then 50, then 20, and a last call with an empty list reports success.
            if (obj.containsTransient() && index < 50) {
                batchObjects.add(obj);
            } else {
                remainingObjects.add(obj);
            }
            index++;
        }

        // A lone object skips the batch command and is saved with the factory's command, which
        // receives the callback directly.
        if (remainingObjects.isEmpty() && batchObjects.size() == 1) {
            requestFactory.createRequest((M) batchObjects.get(0)).execute2(callback);
            return;
        }

        // With nothing left to save, the callback gets success (null, null) right away.
        if (remainingObjects.isEmpty() && batchObjects.isEmpty()) {
            if (callback != null) {
                callback.internalDone(null, null);
            }
            return;
        }

        if (!batchObjects.isEmpty()) {
            // The remaining objects are saved only after this batch succeeds, by calling saveBatch
            // again, so batches run one after another.
            new GenericCommand<List<LASObject>>(AbstractCommand.CommandType.BATCH_SAVE, batchObjects).execute2(new LASCallback<M>() {
                public void done(M obj, LASException e) {
                    if (e == null) {
                        saveBatchInBackground(remainingObjects, callback, requestFactory);
                    } else {
                        if (callback != null) {
                            callback.internalDone(null, e);
                        }
                    }
                }

                @Override
                public void internalDone(M obj, LASException e) {
                    done(obj, e);
                }
            });
        }
    }

    public static void fetchInBackground(LASObject obj) {
        // The cast to GetCallback selects the generic overload; a null callback means the result
        // is not reported.
        LASDataManager.fetchInBackground(obj, (GetCallback<LASObject>) null);
    }

    /**
     * Fetches the given object in a background thread.
     */

    public static <T extends LASObject> void fetchInBackground(final LASObject obj, final GetCallback<T> callback) {
        checkObjectType(obj);
        new GenericCommand<T>(AbstractCommand.CommandType.FETCH, obj).execute2(callback);
    }

    public static void deleteInBackground(LASObject object) {
        LASDataManager.deleteInBackground(object, null);
    }

    /**
     * Deletes a LASObject from the server in a background thread. This is preferable to using delete, unless your code is already running from a background thread.
     */

    public static void deleteInBackground(LASObject obj, final DeleteCallback callback) {
        checkObjectType(obj);
        new GenericCommand<Void>(AbstractCommand.CommandType.DELETE, obj).execute2(callback);
    }

    /**
     * Fetches a list of LASObjects of one class with updated data from the server in a background thread.
     * Every object must have an objectId.
     */

    public static <T extends LASObject> void fetchAllInBackground(List<T> objects, final FindCallback<T> callback) {
        // Every object is checked before any request is sent: a second class name throws
        // RuntimeException, and an empty objectId throws the missing-objectId exception.
        Validator.assertNotNull(objects, "Objects", false);
        String className = null;
        List<String> objectIdList = new ArrayList<>();
        for (LASObject object : objects) {
            if (className == null) {
                className = object.getClassName();
            } else if (!className.equals(object.getClassName())) {
                throw new RuntimeException("All objects should have the same class.");
            }

            if (TextUtils.isEmpty(object.getObjectId())) {
                throw LASExceptionHandler.missingObjectId();
            }

            objectIdList.add(object.getObjectId());
        }

        // One query for the shared class with an objectId "contained in" condition fetches all
        // objects in a single request, and the results go to the FindCallback.
        LASQuery<T> query = LASQuery.getQuery(className);
        query.whereContainedIn("objectId", objectIdList);
        LASQueryManager.findAllInBackground(query, callback);
    }

    /**
     * Deletes a list of LASObjects from the server in a background thread. This is preferable to using delete, unless your code
     * is already running from a background thread.
     */

    public static <T extends LASObject> void deleteAllInBackground(List<T> objects) {
        LASDataManager.deleteAllInBackground(objects, null);
    }

    /**
     * Deletes a list of LASObjects from the server in a background thread. This is preferable to using delete, unless your code is already running from a background thread.
     */

    public static <T extends LASObject> void deleteAllInBackground(List<T> objects, final DeleteCallback callback) {
        // Sends the whole list as one BATCH_DELETE command, with no class or objectId checks.
        new GenericCommand<List<T>>(AbstractCommand.CommandType.BATCH_DELETE, objects).execute2(callback);
    }

    /**
     * Builds the command used when a batch holds exactly one object.
     */
    public interface RequestFactory<T extends LASObject> {
        public AbstractCommand createRequest(final T target);
    }

    public static void saveFilesInBackground(final RequestFactory requestFactory, final List fileList, final List objectList, final int startIndex, final SaveCallback callback) {
        saveFilesSequentially(requestFactory, fileList, objectList, startIndex, callback);
    }

    public static void saveBatchInBackground(final List objectList, final SaveCallback callback, final RequestFactory requestFactory) {
        saveBatch(objectList, callback, requestFactory);
    }
}
