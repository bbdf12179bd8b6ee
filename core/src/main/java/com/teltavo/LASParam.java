/*
 * Models a server parameter entry (key, version, locale, value, description) and keeps the current
 * set on disk and in a key-to-value cache. saveCurrentParams writes the entries as JSON under a
 * data array in the internal file currentParams and marks the cache stale. The next static
 * getValue(key, default) then rebuilds the cache from that file. The static methods synchronize on
 * the class, so cache rebuilds and file reads and writes do not interleave.
 */
package com.teltavo;

import android.text.TextUtils;

import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.FileHandles;
import com.teltavo.utils.FileHandles.FileHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SaveOptions;

@LASClassName("_Parameter")
public final class LASParam extends LASObject implements IObjectReadOnly {

    private static final String tag = LASParam.class.getName();

    /**
     * Returned by getReservedKeys, so isProtectedKey rejects these names for put; the accessors
     * read them through getString.
     */
    private static final List<String> paramKeys = Arrays.asList("key",
            "version", "locale", "value", "description");

    /**
     * 当前配置
     */
    private static Map<String, String> cachedParams = new ConcurrentHashMap<String, String>();

    /**
     * 是否有过期的数据
     */
    private static boolean cacheStale = true;

    public String getKey() {
        return getString("key");
    }

    public String getVersion() {
        return getString("version");
    }

    public String getLocale() {
        return getString("locale");
    }

    /**
     * This instance accessor takes a fallback for a missing value, not a key. The static
     * getValue(key, defaultValue) is different: it looks a key up in the cache.
     */
    public String getValue(String defaultValue) {
        return getStringOrDefault("value", defaultValue);
    }

    public String getValue() {
        return getString("value");
    }

    public String getDescription() {
        return getString("description");
    }

    /**
     * Gets whether this class should apply default ACL for new instances.
     */
    @Override
    boolean shouldApplyDefaultACL() {
        return false;
    }

    @Override
    public Object get(String key) {
        // Delegates to the inherited getValue(key, false), not to this class's value accessors.
        return getValue(key, false);
    }

    public Object get(String key, Object defaultValue) {
        Object value = get(key);
        // A null defaultValue makes this the same as get(key); a stored null is replaced only by a
        // non-null default.
        if (value == null && defaultValue != null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    private String getStringOrDefault(String key, String defaultValue) {
        String value = getString(key);
        if (value == null && defaultValue != null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    public static LASQuery<LASParam> getQuery() {
        return LASQuery.getQuery(LASParam.class);
    }

    /**
     * subClass use get reserved keys
     */
    @Override
    List<String> getReservedKeys() {
        return paramKeys;
    }

    /**
     * Determines whether the given key is a reserved key. Reserved keys cannot
     * be set using LASObject.put. These reserved fields can be modified using
     * other methods on LASObject.
     */
    @Override
    boolean isProtectedKey(String key) {
        return getReservedKeys().contains(key) || super.isProtectedKey(key);
    }

    // -------------------------- 本地文件 操作

    /**
     * 本地文件保存参数。
     *
     * @param params
     */
    public synchronized static void saveCurrentParams(
            List<LASParam> params) {
        // Null or empty input leaves both the file and the stale flag untouched.
        if (null == params || params.isEmpty()) {
            return;
        }
        // 封装对象
        JSONObject dataObject = new JSONObject();
        JSONArray dataArray = new JSONArray();
        // 封装转码处理
        for (LASParam param : params) {
            JSONObject jsonObject = param.toJSON(SaveOptions.defaults());
            dataArray.put(jsonObject);
        }
        try {
            dataObject.put("data", dataArray);
        } catch (JSONException e) {
            throw LASExceptionHandler.parseJsonError(e);
        }
        FileHandle fileHandle = FileHandles.absolute(
                LASConfig.getInternalDirectory(), "currentParams");
        fileHandle.writeJSONObject(dataObject);
        // 标记缓存需要从文件重新加载
        cacheStale = true;
    }

    /**
     * 获取本地文件中保存的参数
     *
     * @return 文件中已保存的参数
     */
    synchronized static List<LASParam> loadCurrentParams() {
        FileHandle fileHandler = FileHandles.absolute(
                LASConfig.getInternalDirectory(), "currentParams");
        // Returns null when the file is absent or cannot be read as JSON, which getCache treats
        // like an empty list.
        if (fileHandler.notExist()) {
            return null;
        }

        JSONObject dataObject = fileHandler.readJSONObject();
        if (dataObject == null) {
            return null;
        }
        JSONArray dataArray = dataObject.optJSONArray("data");
        int size = dataArray.length();
        List<LASParam> params = new ArrayList<LASParam>();
        try {
            // A malformed entry ends the loop after it is logged, so the entries read before it
            // are still returned.
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = dataArray.getJSONObject(i);
                LASParam param = LASObject.create(LASParam.class);
                param.replaceFromServer(jsonObject);
                params.add(param);
            }
        } catch (JSONException e) {
            // json转换出错，仅记录日志。
            LASLog.e(tag, e);
        }
        return params;
    }

    /**
     * 加载本地文件中的参数
     *
     * @return 参数
     */
    public synchronized static List<LASParam> getCurrentLASParams() {
        return loadCurrentParams();
    }

    /**
     * 获取缓存的参数
     *
     * @return 参数
     */
    private static Map<String, String> getCache() {
        if (!cacheStale) {
            return cachedParams;
        }
        List<LASParam> params = LASParam
                .getCurrentLASParams();
        // With no saved params, the existing map and the stale flag are left as they are, so the
        // next lookup reads the file again.
        if (params == null || params.isEmpty()) {
            return cachedParams;
        }
        cachedParams.clear();
        for (LASParam param : params) {
            // A duplicate key keeps the value of the later entry in the list.
            cachedParams.put(param.getKey(), param.getValue());
        }
        cacheStale = false;
        return cachedParams;
    }

    /**
     * 获取指定key的参数值
     *
     * @param key          参数key
     * @param defaultValue key不存在的默认值
     * @return 参数值
     */
    public synchronized static String getValue(String key, String defaultValue) {
        String value = getCache().get(key);
        // Both a missing key and an empty stored value yield defaultValue.
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }

    @Override
    public String toString() {
        // Entries without a key fall back to the inherited string form.
        if (TextUtils.isEmpty(getKey())) {
            return super.toString();
        }
        return "[Locale = " + getLocale() + " , version = " + getVersion()
                + " , key = " + getKey() + ", value = " + getValue() + "]";
    }
}
