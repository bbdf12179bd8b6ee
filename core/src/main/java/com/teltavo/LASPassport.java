/*
 * Represents the signed-in account and caches the current one both in memory and in the internal
 * file currentPassport. getCurrentPassport loads that file lazily, saveCurrentPassport makes an
 * instance current and writes it, and clearCurrentPassport invalidates the old instance and
 * deletes the file. The session token and isNew flag arrive as JSON keys but live in private
 * fields: mergeFromJSON pulls them out before the generic merge, and toJSON writes the token back.
 * Cache access is synchronized on the class.
 */
package com.teltavo;

import android.text.TextUtils;

import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.FileHandles;
import com.teltavo.utils.FileHandles.FileHandle;
import com.teltavo.utils.Md5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ObjectEncoder;

@LASClassName("_Passport")
public class LASPassport extends AbstractUser {

    /**
     * Returned as the reserved keys, so put cannot set a session token, password or isNew flag
     * directly.
     */
    private static final List<String> sensitiveKeys = new ArrayList<String>(
            Arrays.asList("sessionToken", "password", "isNew"));

    private static LASPassport currentPassport; // 当前登录用户的缓存

    private String password;

    private String sessionToken;

    /**
     * True only for the instance held as current and saved to, or loaded from, the file.
     * saveCurrentPassport uses it to decide whether the previous current passport must be cleared
     * first.
     */
    private boolean persisted = false; // 是否为已保存到本地文件的当前用户
    private boolean newUser;

    private String passwordHash;

    /**
     * 获取缓存中保存的用户.
     *
     * @return 已登录的用户
     */
    public static LASPassport getCurrentPassport() {
        return getCurrentPassport(null);
    }

    /**
     * 获取缓存中保存的用户, 且转化为指定类型.
     *
     * @return 已登录的用户
     */
    public synchronized static <T extends LASPassport> T getCurrentPassport(
            Class<T> passportClass) {
        LASConfig.checkInitialized();
        // Once cached, the instance is returned as is and passportClass is ignored; the class
        // matters only on the first load from file.
        if (currentPassport != null) {
            return (T) currentPassport;
        }
        FileHandle passportFile = FileHandles.absolute(
                LASConfig.getInternalDirectory(), "currentPassport");
        if (passportFile.exist()) {
            JSONObject jsonObject = passportFile.readJSONObject();
            // A missing, unreadable or empty file leaves the cache null, so a later call tries the
            // file again.
            if (jsonObject != null && jsonObject.length() > 0) {
                LASPassport passport;
                if (passportClass != null) {
                    passport = LASPassport.create(passportClass);
                } else {
                    passport = LASPassport
                            .create(LASPassport.class);
                }
                passport.replaceFromServer(jsonObject);
                passport.persisted = true;
                currentPassport = passport;
            }
        }
        return (T) currentPassport;
    }

    static synchronized void clearCurrentPassport() {
        LASConfig.checkInitialized();
        if (currentPassport != null) {
            // Resetting the old instance's token makes any reference still held by callers fail
            // isAuthenticated.
            currentPassport.persisted = false;
            currentPassport.sessionToken = null;
        }
        currentPassport = null;
        FileHandles.absolute(LASConfig.getInternalDirectory(), "currentPassport").delete();
    }

    /**
     * Forgets the cached LASPassport. Ensures that calling
     * getCurrentPassport will fetch the LASPassport from disk rather than memory.
     */
    static void forgetCurrentPassport() {
        // Unlike clearCurrentPassport, this keeps the file and the old instance's state, so the
        // next getCurrentPassport rebuilds a new instance from disk.
        currentPassport = null;
    }


    @Override
    void mergeFromJSON(JSONObject json, boolean fromServer) {
        if (json.has("sessionToken")) {
            try {
                sessionToken = json.getString("sessionToken");
                // Removing the key changes the caller's JSON and keeps the token out of the data
                // handed to super.mergeFromJSON.
                json.remove("sessionToken");
            } catch (JSONException e) {
                throw LASExceptionHandler.parseJsonError(e);
            }
        }

        if (json.has("isNew")) {
            try {
                newUser = json.getBoolean("isNew");
                json.remove("isNew");
            } catch (JSONException e) {
                throw LASExceptionHandler.parseJsonError(e);
            }
        }
        super.mergeFromJSON(json, fromServer);

    }

    public String getUserName() {
        return this.getString("username");
    }

    public void setUserName(String name) {
        put("username", name);
    }


    public String getPasswordHash() {
        // The MD5 of password is computed on the first call and cached until setPassword clears
        // it; with no password this returns null.
        if (this.passwordHash == null) {
            if (this.password != null) {
                this.passwordHash = Md5.encode(this.password);
                return this.passwordHash;
            }
            return this.passwordHash;
        }
        return this.passwordHash;
    }

    public void setPassword(String password) {
        this.password = password;
        this.passwordHash = null;
    }

    public String getEmail() {
        return this.getString("email");
    }

    public void setEmail(String email) {
        this.put("email", email);
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    /**
     * Returns whether this LASPassport is the current user and has been authenticated on
     * this device.
     *
     * @return Whether this LASPassport is the current user and is authenticated.
     */
    public boolean isAuthenticated() {
        LASPassport currentUser = getCurrentPassport();
        // Requires a session token and the same non-null object id as the current passport; an
        // instance with a token but a different id is not authenticated.
        return sessionToken != null && currentUser != null
                && getObjectId() != null && getObjectId().equals(currentUser.getObjectId());
    }


    @Override
    JSONObject toJSON(ObjectEncoder encoder) {
        JSONObject json = super.toJSON(encoder);
        try {
            // A null or empty token is left out rather than written as an empty value.
            if (!TextUtils.isEmpty(sessionToken)) {
                json.put("sessionToken", sessionToken);
            }
        } catch (JSONException e) {
            throw new RuntimeException("could not encode value for key: sessionToken");
        }
        return json;
    }

    boolean isPersisted() {
        return persisted;
    }

    void saveCurrentPassport() {
        synchronized (LASPassport.class) {
            if (!isTransient()) {
                // Clearing first resets the previous current passport and deletes its file before
                // this instance replaces it; an instance already persisted skips that step.
                if (!isPersisted()) {
                    clearCurrentPassport();
                }
                LASPassport.currentPassport = this;
                this.persisted = true;
                // Saved under the same file name that getCurrentPassport reads and
                // clearCurrentPassport deletes.
                saveToFile("currentPassport");
            } else {
                throw new IllegalArgumentException(
                        "Cannot save a LASPassport until it has been signed up. "
                                + "Call signUp first.");
            }
        }
    }

    /**
     * Returns whether this LASPassport was just created through a sign up.
     *
     * @return Whether this LASPassport was just created through a sign up.
     */
    public boolean isNew() {
        return newUser;
    }

    @Override
    public void replaceAndSaveCurrent(JSONObject json) {
        super.replaceFromServer(json);
        // Marks the instance as newly created after the replace, so isNew reports true even when
        // the JSON carried no isNew key.
        newUser = true;
        saveCurrentPassport();
    }

    @Override
    public void mergeAndSaveCurrent(JSONObject json) {
        mergeFromServer(json);
        saveCurrentPassport();
    }

    @Override
    public void findDirtyObjects(boolean includeData) {
        // Only for a persisted instance, and only when includeData is true, this clears the
        // current passport and deletes its file.
        if (includeData && isPersisted()) {
            clearCurrentPassport();
        }
    }

    @Override
    List<String> getReservedKeys() {
        return sensitiveKeys;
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

}
