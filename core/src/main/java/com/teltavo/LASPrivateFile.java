/*
 * Models one remote file or directory entry. The factory methods fix its type and remote path, and
 * server JSON then fills in size, dates, hash, content type, sharing details and, for a listing,
 * child entries. Each update method runs parseFileMetadata and then clears the dirty flag, which
 * starts out true. setTaskId has LASPrivateFileManager cancel the task stored under the previous
 * id before keeping the new one. getMimeType falls back from the stored content type to the path's
 * extension, and then to a generic binary type.
 */
package com.teltavo;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.FileHandles;
import com.teltavo.utils.LASUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LASPrivateFile {
    /**
     * Values for the type field, set only by the factory methods and returned by getType.
     */
    public final static int TYPE_FILE      = 0;
    public final static int TYPE_DIRECTORY = 1;

    public static FileHandles.FileHandle getFileHandle() {
        return LASConfig.getFileHandle("files");
    }

    /**
     * Fixed by the factory that built the object and kept apart from the directory flag, which
     * comes only from the server's is_dir key.
     */
    private int type;

    private String localPath;
    private String remotePath;
    private String encoding = "utf-8";
    private Date createdAt;
    private Date updatedAt;
    private boolean directory;
    private boolean deleted;
    private boolean shared;
    /**
     * True for a fresh instance; the update methods, setLocalPath and child parsing set it to
     * false.
     */
    private boolean dirty = true;
    private String hash;
    private String contentType;

    /**
     * Size text exactly as the server sent it, while bytes below keeps the numeric count.
     */
    private String size;
    private long   bytes;

    private String sharedFrom;
    private List<LASPrivateFile> children;
    /**
     * Key into LASPrivateFileManager's task map; null when no task is tracked for this file.
     */
    private String taskId;

    private String sharedUrl;
    private String visibility;

    /**
     * Private so that instances come only from the factory methods, including the ones used for
     * child entries in updateFromFullJson.
     */
    private LASPrivateFile() {

    }

    private LASPrivateFile(String remotePath) {
        this();
        this.remotePath = remotePath;
    }

    public static LASPrivateFile createFile(String localPath, String remotePath) {
        LASPrivateFile file = new LASPrivateFile(remotePath);
        file.localPath = localPath;
        file.type = TYPE_FILE;
        return file;
    }

    public static LASPrivateFile createFile(String remotePath) {
        LASPrivateFile file = new LASPrivateFile(remotePath);
        file.type = TYPE_FILE;
        return file;
    }

    public static LASPrivateFile createDirectory(String remotePath) {
        LASPrivateFile file = new LASPrivateFile(remotePath);
        file.type = TYPE_DIRECTORY;
        return file;
    }

    /**
     * The local file path.
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * The remote file path.
     */
    public String getRemotePath() {
        return remotePath;
    }

    public String getAbsoluteRemotePath() {
        // Adds one leading slash when it is missing, for example "docs/a.txt" becomes
        // "/docs/a.txt"; null is returned unchanged.
        if (remotePath != null && !remotePath.startsWith("/"))
            return "/" + remotePath;
        return remotePath;
    }

    public String getRelativeRemotePath() {
        // replaceFirst removes only the first slash, so "/docs/a.txt" becomes "docs/a.txt" and
        // "//x" becomes "/x".
        if (remotePath != null && remotePath.startsWith("/"))
            return remotePath.replaceFirst("/", "");
        return remotePath;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Returns the date the data was first saved to the Las servers.
     *
     * @return The date this data was first saved or {@code null} if it has not been
     *         saved yet.
     */
    public Date getCreatedAt() {
        if (createdAt == null)
            return null;
        // Returns a copy, so a caller that changes the Date does not change this object's
        // timestamp.
        return new Date(createdAt.getTime());
    }

    /**
     * Returns the last date this data was successfully sent to the Las servers.
     *
     * @return The date this data was last updated or {@code null} if it has not been
     *         saved yet.
     */
    public Date getUpdatedAt() {
        if (updatedAt == null)
            return null;
        return new Date(updatedAt.getTime());
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * Only keys that are present overwrite fields, so a partial response keeps earlier values. Any
     * JSONException is wrapped by LASExceptionHandler.parseJsonError and rethrown.
     */
    private void parseFileMetadata(JSONObject json) {
        try {
            if (json.has("size")) {
                size = json.getString("size");
            }
            if (json.has("bytes")) {
                bytes = json.getLong("bytes");
            }
            // The server path is used only when none was set, so a path given to a factory always
            // wins over the response.
            if (remotePath == null && json.has("path")) {
                remotePath = json.getString("path");
            }
            if (json.has("is_dir")) {
               directory = json.getBoolean("is_dir");
            }
            if (json.has("createdAt")) {
                String dateString = json.getString("createdAt");
                if (dateString != null) {
                    createdAt = LASUtils.stringToDate(dateString);
                }
            }
            if (json.has("updatedAt")) {
                String dateString = json.getString("updatedAt");
                if (dateString != null) {
                    updatedAt = LASUtils.stringToDate(dateString);
                    // Runs after createdAt is parsed, so the update time stands in for the
                    // creation time only when the response has no createdAt.
                    if (createdAt == null) {
                        createdAt = updatedAt;
                    }
                }
            }
            if (json.has("hash")) {
                hash = json.getString("hash");
            }
            if (json.has("Content-Type")) {
                contentType = json.getString("Content-Type");
            }
        } catch (JSONException e) {
            throw LASExceptionHandler.parseJsonError(e);
        }
    }

    /**
     * Updates this LASPrivateFile in-place with the result from request
     */
    public void updateFromJson(JSONObject newState) {
        parseFileMetadata(newState);
        // Besides clearing dirty, drops the task id, unlike the other update methods, which leave
        // it set.
        dirty = false;
        taskId = null;
    }

    public void setLocalPath(String localPath) {
        dirty = false;
        taskId = null;
        this.localPath = localPath;
    }

    public void setTaskId(String taskId) {
        // Cancel any pending task for this file.
        LASPrivateFileManager.cancel(this);
        this.taskId = taskId;
    }

    public void updateFromMetadataJson(JSONObject newState) {
        parseFileMetadata(newState);
        dirty = false;
    }

    public void updateFromFileJson(LASPrivateFile file, JSONObject newState) {
        parseFileMetadata(newState);
        dirty = false;
    }

    public void updateFromFileJsonSet(LASPrivateFile file, JSONObject newState) {
        parseFileMetadata(newState);
        dirty = false;
    }

    /**
     * Sets only the share url and visibility that are present and leaves the dirty flag as it is.
     */
    public void parseSharingInfo(JSONObject newState) {
        if (newState.has("url")) {
            try {
                sharedUrl = newState.getString("url");
            } catch (JSONException e) {
                throw LASExceptionHandler.parseJsonError(e);
            }
        }
        if (newState.has("visibility")) {
            try {
                visibility = newState.getString("visibility");
            } catch (JSONException e) {
                throw LASExceptionHandler.parseJsonError(e);
            }
        }
    }

    public void markDeleted(JSONObject newState) {
        // Sets the flag read by isDeleted; no other field changes.
        deleted = true;
    }

    /**
     * Updates this LASPrivate File in-place with the results from getMetaData.
     *
     * @param newState The JSONObject representing the new state from Las.
     */
    public void updateFromFullJson(JSONObject newState) {
        parseFileMetadata(newState);
        dirty = false;

        if (newState.has("isShared")) {
            try {
                shared = newState.getBoolean("isShared");
            } catch (JSONException e) {
                throw LASExceptionHandler.parseJsonError(e);
            }
        }

        if (newState.has("shared_from")) {
            try {
                sharedFrom = newState.getString("shared_from");
            } catch (JSONException e) {
                throw LASExceptionHandler.parseJsonError(e);
            }
        }

        // Each non-empty contents array replaces the previous children with a new list. An empty
        // array creates no list and leaves the earlier children, or null, in place.
        if (newState.has("contents")) {
            try {
                JSONArray childrenArray = newState.getJSONArray("contents");
                int count = childrenArray.length();
                if (count > 0) {
                    children = new ArrayList<>();
                }
                for (int i = 0; i < count; i++) {
                    JSONObject jsonObject = childrenArray.getJSONObject(i);
                    LASPrivateFile privateFile;
                    boolean isDirectory = jsonObject.optBoolean("is_dir");
                    // The child path is percent-decoded. A missing path gives an empty string, and
                    // because the factory sets it first, parseFileMetadata keeps it.
                    String path = Uri.decode(jsonObject.optString("path"));
                    if (isDirectory) {
                        privateFile = createDirectory(path);
                    } else {
                        privateFile = createFile(path);
                    }
                    privateFile.parseFileMetadata(jsonObject);
                    // Children come straight from server data, so they start clean like the
                    // parent.
                    privateFile.dirty = false;
                    children.add(privateFile);
                }
            } catch (JSONException e) {
                throw LASExceptionHandler.parseJsonError(e);
            }
        }
    }

    /**
     * Returns the children of this file.
     */
    public List<LASPrivateFile> getChildren() {
        if (children == null)
            return null;
        // Read-only view over the live list; null until a listing with at least one entry has been
        // parsed.
        return Collections.unmodifiableList(children);
    }

    /**
     * Returns whether this file has any children.
     */
    public boolean hasChildren() {
        return (children != null && !children.isEmpty());
    }

    /**
     * @return The type of this file.
     * @see #TYPE_FILE
     * @see #TYPE_DIRECTORY
     */
    public int getType() {
        return type;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ").append("size").append(" = ").append(size).append(" , ");
        sb.append("bytes").append(" = ").append(bytes).append(" , ");
        sb.append("path").append(" = ").append(remotePath).append(" , ");
        sb.append("is_dir").append(" = ").append(directory).append(" , ");
        sb.append("createdAt").append(" = ").append(createdAt).append(" , ");
        sb.append("updatedAt").append(" = ").append(updatedAt).append(" , ");
        sb.append("hash").append(" = ").append(hash).append(" , ");
        sb.append("Content-Type").append(" = ").append(contentType).append(" ");
        sb.append("]");
        return sb.toString();
    }

    public boolean isDirty() {
        return dirty;
    }

    public String getSharedUrl() {
        return sharedUrl;
    }

    public String getSharedVisiblity() {
        return visibility;
    }

    String getTaskId() {
        return taskId;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getMimeType() {
        // Example: with no content type, "notes/readme.txt" yields extension "txt" for the
        // MimeTypeMap lookup. A path with no dot skips the lookup, and an empty or unknown result
        // becomes "application/octet-stream".
        String ct = contentType;
        if (TextUtils.isEmpty(ct) && getRemotePath() != null) {
            if (getRemotePath().lastIndexOf(".") != -1) {
                // Takes everything after the last dot, so a trailing dot gives an empty extension.
                String extension = getRemotePath().substring(getRemotePath().lastIndexOf(".") + 1);
                ct = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }

        if (TextUtils.isEmpty(ct)) {
            ct = "application/octet-stream";
        }
        return ct;
    }

    public String getContentType() {
        // Returns the raw stored value, without the fallback that getMimeType applies.
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
