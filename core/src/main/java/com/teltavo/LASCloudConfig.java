package com.teltavo;

import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.FileHandles;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonDecoder;
import unnamed.ObjectJsonEncoder;
import unnamed.SaveOptions;

/**
 * This class represents a {@code LASCloudConfig} object on the server. The
 * {@code LASCloudConfig} object is fetched to have client-defined key/value pairs.
 *
 */
public class LASCloudConfig {

  /**
   * Live key/value store. mergeChanges writes into it in place. The package-private constructor
   * keeps whatever map it is given.
   */
  private final Map<String, Object> values;

  /**
   * The most recently fetched or loaded config object.
   */
  private static LASCloudConfig current;

  /**
   * Constructs a {@code LASCloudConfig} object with given parameters JSONArray.
   */
  public LASCloudConfig(JSONArray jsonArray) {
    // The map is filled completely before it is assigned, so a parse error leaves no half-built
    // config. ConcurrentHashMap throws on a null key or a null value, so every entry needs a name
    // and a non-null decoded value.
    Map<String, Object> newValues = new ConcurrentHashMap<>();
    try {
      for (int i = 0, size = jsonArray.length(); i < size; i++) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        // Each element must have both "name" and "defaultValue". A missing one raises
        // JSONException, which is rethrown as the handler's parse error. When two elements share a
        // name, the later one wins.
        String key = jsonObject.getString("name");
        Object value = jsonObject.get("defaultValue");
        Object converted = convertValue(value);
        newValues.put(key, converted);
      }
      this.values = newValues;
    } catch (JSONException e) {
      throw LASExceptionHandler.parseJsonError(e);
    }
  }

  /**
   * Stores the given map itself, not a copy. loadFromDisk and the empty fallback config use this
   * constructor.
   */
  LASCloudConfig(Map<String, Object> values) {
    this.values = values;
  }

  /**
   * Decodes a JSON value of the cloud config into its Java form.
   */
  private Object convertValue(Object value) {
    return JsonDecoder.decode(value);
  }

  @Override
  public String toString() {
    return "LASCloudConfig[" + this.values.toString() + "]";
  }

  /**
   * Access a config value for a key.
   * If you have not called {@link LASCloudConfigManager#getInBackground()} since
   * resetting the values, the defaultValue will be returned.
   *
   * @param key          The key whose value should be returned
   * @param defaultValue The value to return if the key is not in the config
   */
  public Object get(String key, Object defaultValue) {
    // An absent key and a stored JSONObject.NULL both give defaultValue. Any other stored value is
    // returned as it is, whatever its type.
    if (!values.containsKey(key)) {
      return defaultValue;
    }
    // JSONObject.NULL is treated as a missing value
    if (values.get(key) == JSONObject.NULL) {
      return defaultValue;
    }
    return values.get(key);
  }

  public Date getDate(String key, Date defaultValue) {
    if (!values.containsKey(key)) {
      return defaultValue;
    }
    Object value = values.get(key);
    // The typed getters below follow one rule: they return the stored value only if it already has
    // the requested type. Anything else, including null and JSONObject.NULL, gives defaultValue.
    // Nothing is converted.
    if (value != null && value != JSONObject.NULL) {
      return value instanceof Date ? (Date) value : defaultValue;
    }
    return defaultValue;
  }

  /**
   * Access a string value for a key.
   * If you have not called {@link LASCloudConfigManager#getInBackground()} since
   * resetting the values, the defaultValue will be returned.
   *
   * @param key          The key whose value should be returned
   * @param defaultValue The value to return if the key is not in the config
   *                     or if there is no cached config
   */
  public String getString(String key, String defaultValue) {
    if (!values.containsKey(key)) {
      return defaultValue;
    }
    Object value = values.get(key);
    if (value != null && value != JSONObject.NULL) {
      return value instanceof String ? (String) value : defaultValue;
    }
    return defaultValue;
  }

  /**
   * Access a boolean value for a key.
   * If you have not called {@link LASCloudConfigManager#getInBackground()} since
   * resetting the values, the defaultValue will be returned.
   *
   * @param key          The key whose value should be returned
   * @param defaultValue The value to return if the key is not in the config
   *                     or if there is no cached config
   */
  public boolean getBoolean(String key, boolean defaultValue) {
    if (!values.containsKey(key)) {
      return defaultValue;
    }
    Object value = values.get(key);
    if (value != null && value != JSONObject.NULL) {
      return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
    return defaultValue;
  }

  /**
   * Access a Number value for a key.
   * If you have not called {@link LASCloudConfigManager#getInBackground()} since
   * resetting the values, the defaultValue will be returned.
   *
   * @param key          The key whose value should be returned
   * @param defaultValue The value to return if the key is not in the config
   *                     or if there is no cached config
   */
  public Number getNumber(String key, Number defaultValue) {
    if (!values.containsKey(key)) {
      return defaultValue;
    }
    Object value = values.get(key);
    if (value != null && value != JSONObject.NULL) {
      return value instanceof Number ? (Number) value : defaultValue;
    }
    return defaultValue;
  }

  /**
   * Access an int value for a key.
   * If you have not called {@link LASCloudConfigManager#getInBackground()} since
   * resetting the values, the defaultValue will be returned.
   *
   * @param key          The key whose value should be returned
   * @param defaultValue The value to return if the key is not in the config
   *                     or if there is no cached config
   */
  public int getInt(String key, int defaultValue) {
    // A null default lets a missing or non-numeric entry fall through to defaultValue. intValue
    // narrows by Java's rules, so a stored 3.9 gives 3.
    Number number = getNumber(key, null);
    return number != null ? number.intValue() : defaultValue;
  }

  /**
   * Access a long value for a key.
   * If you have not called {@link LASCloudConfigManager#getInBackground()} since
   * resetting the values, the defaultValue will be returned.
   *
   * @param key          The key whose value should be returned
   * @param defaultValue The value to return if the key is not in the config
   *                     or if there is no cached config
   */
  public long getLong(String key, long defaultValue) {
    // longValue drops any fraction, so a stored 2.5 gives 2.
    Number number = getNumber(key, null);
    return number != null ? number.longValue() : defaultValue;
  }

  /**
   * Access a double value for a key.
   * If you have not called {@link LASCloudConfigManager#getInBackground()} since
   * resetting the values, the defaultValue will be returned.
   *
   * @param key          The key whose value should be returned
   * @param defaultValue The value to return if the key is not in the config
   *                     or if there is no cached config
   */
  public double getDouble(String key, double defaultValue) {
    Number number = getNumber(key, null);
    return number != null ? number.doubleValue() : defaultValue;
  }

  /**
   * Access a LASFile value for a key.
   * If you have not called {@link LASCloudConfigManager#getInBackground()} since
   * resetting the values, the defaultValue will be returned.
   *
   * @param key          The key whose value should be returned
   * @param defaultValue The value to return if the key is not in the config
   *                     or if there is no cached config
   */
  public LASFile getLASFile(String key, LASFile defaultValue) {
    if (!values.containsKey(key)) {
      return defaultValue;
    }
    Object value = values.get(key);
    if (value != null && value != JSONObject.NULL) {
      return value instanceof LASFile ? (LASFile) value : defaultValue;
    }
    return defaultValue;
  }

  /**
   * Access a LASGeoPoint value for a key.
   * If you have not called {@link LASCloudConfigManager#getInBackground()} since
   * resetting the values, the defaultValue will be returned.
   *
   * @param key          The key whose value should be returned
   * @param defaultValue The value to return if the key is not in the config
   *                     or if there is no cached config
   */
  public LASGeoPoint getLASGeoPoint(String key, LASGeoPoint defaultValue) {
    if (!values.containsKey(key)) {
      return defaultValue;
    }
    Object value = values.get(key);
    if (value != null && value != JSONObject.NULL) {
      return value instanceof LASGeoPoint ? (LASGeoPoint) value : defaultValue;
    }
    return defaultValue;
  }

  /**
   * Access a List<T> value for a key. If you have not called
   * {@link LASCloudConfigManager#getInBackground()} since resetting the values, the defaultValue will be
   * returned.
   *
   * @param key
   *          The key whose value should be returned.
   * @param defaultValue
   *          The value to return if the key is not in the config or if there is no cached config.
   */
  @SuppressWarnings("unchecked")
  public <T> List<T> getList(String key, List<T> defaultValue) {
    if (!values.containsKey(key)) {
      return defaultValue;
    }
    Object value = values.get(key);
    if (value != null && value != JSONObject.NULL) {
      return value instanceof List ? (List<T>) value : defaultValue;
    }
    return defaultValue;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public JSONArray getJSONArray(String key, JSONArray defaultValue) {
    // The stored List is encoded again on every call. A non-array encoding falls back to
    // defaultValue, but a null encoding is returned as null.
    List list = getList(key, null);
    if (list == null) {
      return defaultValue;
    }
    Object json = ObjectJsonEncoder.encodeValue(list, SaveOptions.defaults());
    return (json == null || json instanceof JSONArray) ? (JSONArray) json : defaultValue;
  }

  /**
   * Access a Map<String, V> value for a key. If you have not
   * called {@link LASCloudConfigManager#getInBackground()} since resetting the values, the defaultValue
   * will be returned.
   *
   * @param key
   *          The key whose value should be returned.
   * @param defaultValue
   *          The value to return if the key is not in the config or if there is no cached config.
   */
  @SuppressWarnings("unchecked")
  public <V> Map<String, V> getMap(String key, Map<String, V> defaultValue) {
    if (!values.containsKey(key)) {
      return defaultValue;
    }
    Object value = values.get(key);
    if (value != null && value != JSONObject.NULL) {
      return value instanceof Map ? (Map<String, V>) value : defaultValue;
    }
    return defaultValue;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public JSONObject getJSONObject(String key, JSONObject defaultValue) {
    // The stored Map is encoded again on every call. A non-object encoding falls back to
    // defaultValue, but a null encoding is returned as null.
    Map map = getMap(key, null);
    if (map == null) {
      return defaultValue;
    }
    Object json = ObjectJsonEncoder.encodeValue(map, SaveOptions.defaults());
    return (json == null || json instanceof JSONObject) ? (JSONObject) json : defaultValue;
  }

  /**
   * Writes the config to the internal directory and makes it the current one.
   */
  public static synchronized JSONObject saveToDisk(LASCloudConfig cloudConfig) {
    // Needs an initialized context, because getInternalDirectory throws without one. The file
    // holds {"params": {...}}. current is replaced only after the write call returns.
    FileHandles.FileHandle internalDirectory = LASConfig.getInternalDirectory();
    JSONObject cloudSerializedJsonObject = new JSONObject();
    // The cast relies on a Map encoding to a JSONObject.
    JSONObject paramsJsonObject = (JSONObject) ObjectJsonEncoder.encodeValue
            (cloudConfig.values, SaveOptions.defaults());
    try {
      cloudSerializedJsonObject.put("params", paramsJsonObject);
    } catch (JSONException e) {
      throw LASExceptionHandler.parseJsonError(e);
    }
    // The file name "currentConfig" must stay the same in saveToDisk, deleteFromDisk and
    // loadFromDisk.
    FileHandles.FileHandle currentConfig = FileHandles.absolute(internalDirectory, "currentConfig");
    currentConfig.writeJSONObject(cloudSerializedJsonObject);
    current = cloudConfig;
    return cloudSerializedJsonObject;
  }

  /**
   * Removes only the file. The in-memory current stays until clearCurrent, which
   * refreshCloudConfig calls right after this.
   */
  static synchronized void deleteFromDisk() {
    FileHandles.FileHandle internalDirectory = LASConfig.getInternalDirectory();
    FileHandles.FileHandle currentConfig = FileHandles.absolute(internalDirectory, "currentConfig");
    currentConfig.delete();
  }

  static synchronized void clearCurrent() {
    current = null;
  }

  /**
   * Returns null when the read yields nothing or there is no "params" object.
   * getCurrentCloudConfig then uses an empty config.
   */
  private static synchronized LASCloudConfig loadFromDisk() {
    FileHandles.FileHandle internalDirectory = LASConfig.getInternalDirectory();
    FileHandles.FileHandle currentConfig = FileHandles.absolute(internalDirectory, "currentConfig");
    JSONObject cloudSerializedJsonObject = currentConfig.readJSONObject();
    if (cloudSerializedJsonObject == null) {
      return null;
    }
    JSONObject paramsJsonObject = cloudSerializedJsonObject.optJSONObject("params");
    if (paramsJsonObject == null) {
      return null;
    }
    // The decoded params map becomes the config's live map, so later merges write into it.
    Map parameters = (Map) JsonDecoder.decode(paramsJsonObject);
    return new LASCloudConfig(parameters);
  }

  /**
   * Merges changes from a new cloud config into an existing one.
   *
   * @param oldCloudConfig The original cloud config.
   * @param newCloudConfig The new cloud config with changes.
   * @param observedKeys   The keys to compare.
   * @return The changed keys with their new values (null for removed keys),
   *         or null if there is no original cloud config.
   */
  public static synchronized Map<String, Object> mergeChanges(
          LASCloudConfig oldCloudConfig,
          LASCloudConfig newCloudConfig,
          Collection<String> observedKeys) {
    Map<String, Object> changes = new HashMap<>();

    // Returns null rather than an empty map. refreshKeysInBackground treats null and empty alike
    // as no change.
    if (oldCloudConfig == null) {
      return null;
    }

    // Only observed keys are compared, and results are written into oldCloudConfig itself. A key
    // missing from the new config is reported as removed with null when the old config had it.
    for (String key : observedKeys) {
      // The new config contains this key.
      if (newCloudConfig.values.containsKey(key)) {
        Object oldValue = oldCloudConfig.values.get(key);
        Object newValue = newCloudConfig.values.get(key);
        // The new config specifies a new value.
        if (!newValue.equals(oldValue)) {
          changes.put(key, newValue);
          oldCloudConfig.values.put(key, newValue);
        }
      }
      // The new config does not contain this
      // key, so it has been deleted.
      else if (oldCloudConfig.values.containsKey(key)) {
        // HashMap accepts null values; here null marks a removal.
        changes.put(key, null);
        oldCloudConfig.values.remove(key);
      }
    }

    return changes;
  }

  /**
   * Used to retrieve the most recently fetched config object.
   */
  public static synchronized LASCloudConfig getCurrentCloudConfig() {
    // Lookup order is memory, then disk, then an empty config, so this method never returns null.
    if (current != null) {
      return current;
    }

    // There is no config in memory, so check the disk.
    current = loadFromDisk();
    // If there still isn't a config, just return an empty one.
    if (current == null) {
      // A ConcurrentHashMap is used so that later merges can put into this config.
      current = new LASCloudConfig(new ConcurrentHashMap<String, Object>());
    }

    return current;
  }
}
