package com.teltavo;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.FileHandles;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>LASFile is a local representation of a file that is saved to LAS.</p>
 *
 * <p>This allows LAS to store and retrieve large pieces of data.
 */
public class LASFile {

  private byte[] data;
  private String url;
  private String taskId;
  private boolean dirty;
  private String name;
  private String mimeType;

  /**
   * Creates a new LASFile with the given name, data and mime type.
   *
   * @param name     The file's name.
   * @param data     The file's data. The maximum file size is 100MB.
   * @param mimeType The file's mime type.
   */
  public LASFile(String name, byte[] data, String mimeType) {
    // The limit is 100 * 1024 * 1024 = 104,857,600 bytes, and an array of exactly that length is
    // accepted. A null array throws NullPointerException here.
    if (data.length > 100 * 1024 * 1024) {
      throw new IllegalArgumentException(String.format("%s must be less than %d bytes",
          getClass().getSimpleName(), 100 * 1024 * 1024));
    }
    this.name = name;
    // The array is copied so later writes to the caller's array do not change what this file
    // holds.
    this.data = Arrays.copyOf(data, data.length);
    this.mimeType = mimeType;
    // Data created locally starts dirty. The url constructor leaves dirty false and data null.
    this.dirty = true;
  }

  public LASFile(String name, byte[] data) {
    this(name, data, null);
  }

  public LASFile(byte[] data) {
    this(null, data, null);
  }

  public LASFile(byte[] data, String mimeType) {
    this(null, data, mimeType);
  }

  public LASFile(String name, String url) {
    this.name = name;
    this.url = url;
  }

  /**
   * Gets the name of this file.
   */
  public String getName() {
    return name;
  }

  public boolean isDirty() {
    return dirty;
  }

  public boolean isDataAvailable() {
    // True when the bytes are in memory or a cached copy exists on disk.
    return data != null || getCacheFile().exist();
  }

  public String getMimeType() {
    return mimeType;
  }

  /**
   * Gets the data for the file.
   */
  public byte[] getData() {
    return data;
  }

  /**
   * Gets the url of the file.
   */
  public String getUrl() {
    return url;
  }

  static FileHandles.FileHandle getCacheDir() {
    return LASConfig.getCacheFileHandle("files");
  }

  static FileHandles.FileHandle getFilesDir() {
    return LASConfig.getFileHandle("files");
  }

  /**
   * The cache file is named after the file name, or else after the last url segment: "a/b/c.png"
   * gives "c.png". Returns null when both name and url are empty.
   */
  public FileHandles.FileHandle getCacheFile() {
    if (TextUtils.isEmpty(getName())) {
      if (!TextUtils.isEmpty(getUrl())) {
        String[] urlParts = getUrl().split("/");
        return FileHandles.absolute(getCacheDir(), urlParts[urlParts.length - 1]);
      }
      return null;
    }
    return FileHandles.absolute(getCacheDir(), getName());
  }

  /**
   * Same naming rule as getCacheFile, but under the files directory instead of the cache
   * directory.
   */
  public FileHandles.FileHandle getLocalFile() {
    if (TextUtils.isEmpty(getName())) {
      if (!TextUtils.isEmpty(getUrl())) {
        String[] urlParts = getUrl().split("/");
        return FileHandles.absolute(getFilesDir(), urlParts[urlParts.length - 1]);
      }
      return null;
    }
    return FileHandles.absolute(getFilesDir(), getName());
  }

  /**
   * Get the content type of this LASFile, guessed from the file name's extension
   * when no mime type was given.
   */
  public String getContentType() {
    String contentType = getMimeType();
    if (TextUtils.isEmpty(contentType) && getName() != null && getName().lastIndexOf(".") != -1) {
      // Only the text after the last dot counts, so "x.tar.gz" gives "gz".
      String ext = getName().substring(getName().lastIndexOf(".") + 1);
      contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
    if (TextUtils.isEmpty(contentType)) {
      contentType = "application/octet-stream";
    }
    return contentType;
  }

  /**
   * Name and url are replaced only when the JSON has them. The cache write comes last so it uses
   * the merged name.
   */
  public void mergeFromJson(JSONObject json) {
    if (json.has("name")) {
      try {
        name = json.getString("name");
      } catch (JSONException e) {
        throw LASExceptionHandler.parseJsonError(e);
      }
    }
    if (json.has("url")) {
      try {
        url = json.getString("url");
      } catch (JSONException e) {
        throw LASExceptionHandler.parseJsonError(e);
      }
    }
    this.dirty = false;
    taskId = null;
    getCacheFile().writeBytes(data);
  }

  /**
   * Use this method to set data for a file.
   */
  public void setData(byte[] data) {
    // The array is kept as given, not copied as in the constructor, and the file is marked clean.
    this.data = data;
    this.dirty = false;
    taskId = null;
    getCacheFile().writeBytes(this.data);
  }

  /**
   * Cancels the running task of this file and sets the id of the new one.
   */
  public void setTaskId(String taskId) {
    // Cancel looks up the old task id, so it must run before the id is replaced.
    LASFileManager.cancel(this);
    this.taskId = taskId;
  }

  String getTaskId() {
    return taskId;
  }

}
