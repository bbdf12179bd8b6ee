/*
 * Holds a user record together with client-only state: session token, password, authData per
 * provider and authTypes. It also keeps one process-wide current user, cached in memory and
 * mirrored to a currentUser file in the internal directory. loadCurrentUser reads that file at
 * most once per reset, guarded by currentUserLoaded, and can fall back to an anonymous log-in when
 * automatic users are enabled. Server replies come in through mergeFromJSON, which takes the
 * user-only keys off before the superclass merge. The merge and replace hooks then call
 * persistCurrentUser, which makes this object the current user and rewrites the file. An authData
 * entry is cleared by writing JSONObject.NULL so that a save tells the server to unlink, and
 * removeNullAuthData later drops it locally and deauthorizes the matching registered provider.
 */
package com.teltavo;

import android.text.TextUtils;

import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.external.social.common.AuthType;
import com.teltavo.external.social.common.AuthenticationProvider;
import com.teltavo.utils.FileHandles;
import com.teltavo.utils.Md5;
import com.teltavo.utils.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ObjectEncoder;

/**
 * LAS用户类
 * 对应服务器表名:_User
 */
@LASClassName("_User")
public class LASUser extends AbstractUser {
    /** 用于 LASUser 的全局 authentication 提供程序映射 ： 存储每个 authentication 提供程序的 AuthenticationProviders。 */
    private static final Map<String, AuthenticationProvider> providers = new HashMap<String, AuthenticationProvider>();
    /**
     * Keys the client may not write as ordinary fields. isProtectedKey checks them along with the
     * superclass's own list.
     */
    private static final List<String> reservedKeys =
            new ArrayList<String>(Arrays.asList(new String[] {
                    "sessionToken",
                    "isNew", "password", "passport", "emailVerified", "coin",
                    "masterKey",
                    "installationIds"
            }));
    /** 当前用户 */
    private static LASUser currentUser;
    /** 是否已尝试加载当前用户 */
    private static boolean currentUserLoaded = false;
    /** 是否自动开启用户数据 */
    private static boolean automaticUserEnabled;
    /** 身份验证数据 */
    private JSONObject authData = new JSONObject();
    /** 是否完成身份验证 */
    private boolean authenticated = false;
    /** 是否为新用户 */
    private boolean newUser;
    /** 身份验证类型(trdparty) */
    private Set<String> authTypes = new HashSet<String>();
    /**
     * Kept in plain text only in memory. getPasswordHash derives and caches its MD5, and
     * setPassword clears that cache so the hash always matches the latest password.
     */
    private String password;
    /** 是否为脏数据 */
    private boolean dirty;
    /**
     * Written by toJSON with the other client-held fields and cleared by logOut.
     */
    private String sessionToken;
    /**
     * toJSON writes it only when non-zero, so a coin of 0 is never written and reads back as the
     * default 0.
     */
    private long coin;
    /**
     * Boolean rather than boolean so that unknown (null) differs from false; toJSON leaves out a
     * null value.
     */
    private Boolean emailVerified;
    private String passport;
    /** LASUser是否关联身份验证数据 */
    private boolean authDataLinked;
    private String passwordHash;

    /**
     * With createIfNotAvailable false it only reads memory or the saved file and never starts an
     * anonymous log-in, which is why internal checks call it that way.
     */
    static LASUser resolveCurrentUser(boolean createIfNotAvailable) {
        return loadCurrentUser(null, createIfNotAvailable);
    }

    /** 获取当前用户objectId */
    public synchronized static String getCurrentObjectId() {
        LASUser currentUser = resolveCurrentUser(false);
        if (currentUser == null) {
            return null;
        }
        return currentUser.getObjectId();
    }

     /**
      * Builds a user that counts as authenticated through linked authData before any server reply,
      * and makes it the current user. currentUserLoaded is reset so that, once currentUser is
      * cleared again, the next load reads the file instead of treating it as already tried.
      */
     static synchronized <T extends LASUser> LASUser createWithAuthData(Class<T> userClass, AuthType authType, JSONObject authData) {
        LASUser user = null;
        if (userClass == null) {
            user = LASObject.create(LASUser.class);
        } else {
            user = LASObject.create(userClass);
        }

        user.authenticated = true;
        user.authDataLinked = true;
        try {
            // authType.get() is the key in both authData and authTypes, which keeps the two in
            // step.
            user.authData.put(authType.get(), authData);
            user.authTypes.add(authType.get());
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("authData", e);
        }
        currentUser = user;
        currentUserLoaded = false;
        return user;
    }

    /**
     * 从磁盘加载当前用户。若开启了AutomaticUser，则在没有已保存用户时创建匿名用户。
     */
    private static synchronized <T extends LASUser> LASUser loadCurrentUser(Class<T> userClass, boolean createIfNotAvailable) {
        LASConfig.checkInitialized();

        // 如果当前用户已经加载到了内存中了，就不进行加载操作。
        if (currentUser != null) {
            return currentUser;
        }

        // 如果已经尝试过加载当前用户
        if (currentUserLoaded) {
            // 如果AutomaticUser打开 则创建一个新的用户对象并设置到当前用户中
            if (isAutomaticUserEnabled() && createIfNotAvailable) {
                // currentUser is read again after this call, so the user is returned only if the
                // call has set it by then.
                LASAnonymousUtils.loginWithType(userClass);
            }
            return currentUser;
        }

        // Set before the file is read, so a missing or empty file is not tried again on later
        // calls until resetCurrentUser clears the flag.
        currentUserLoaded = true;

        // 当前目录下的指定文件位置
        FileHandles.FileHandle file =
                FileHandles.absolute(LASConfig.getInternalDirectory(),
                        "currentUser");

        // 检查文件是否存在
        if (file.exist()) {
            // 读出来数据 保存到相对应的JSONOBject中
            JSONObject json = file.readJSONObject();
            // 如果json对象中有内容
            if (json.length() > 0) {
                LASUser user;
                // 创建一个用户对像
                if (userClass != null) {
                    // The requested subclass matters only on the first load. Later calls return
                    // the cached object as it was created.
                    user = LASObject.create(userClass);
                } else {
                    user = LASObject.create(LASUser.class);
                }
                // The saved JSON also holds the extra keys toJSON writes. The loaded user is
                // marked authenticated with no server check.
                user.replaceFromServer(json);
                user.authenticated = true;
                currentUser = user;
            } else if (isAutomaticUserEnabled() && createIfNotAvailable) {
                LASAnonymousUtils.loginWithType(userClass);
            }
        } else if (isAutomaticUserEnabled() && createIfNotAvailable) {
            LASAnonymousUtils.loginWithType(userClass);
        }

        return currentUser;
    }

    /**
     * 获取当前用户。
     * @return 当前用户，若不存在则返回 {@code null}
     */
    public static LASUser getCurrentUser() {
        return loadCurrentUser(null, true);
    }

    public static <T extends LASUser> T getCurrentUser(Class<T> userClass) {
        // Unchecked cast: the cached user is returned as T whatever class it was created with.
        return (T) loadCurrentUser(userClass, true);
    }

    /** 获取会话令牌 */
    public synchronized static String getCurrentSessionToken() {
        // Resolves without creating a user, so no anonymous log-in starts here.
        if (resolveCurrentUser(false) != null) {
            return resolveCurrentUser(false).getSessionToken();
        }
        return null;
    }

    /**
     * 注册AuthenticationProvider
     * @param provider            身份验证提供程序
     */
    static void registerProvider(AuthenticationProvider provider) {
        // Keyed by the auth type string, so registering a second provider of the same type
        // replaces the first.
        providers.put(provider.getAuthType().get(), provider);
        if (resolveCurrentUser(false) != null) {
            // restoreAuthData returns early unless the user is session-authenticated and the type
            // is registered, so this does nothing for a user that is loaded but not signed in.
            resolveCurrentUser(false).restoreAuthData(provider.getAuthType().get());
        }
    }

    /**
     * 获取AuthenticationProvider
     * @return 获取的数据
     */
    static Map<String, AuthenticationProvider> getProviders() {
        // Read-only view of the live map: later registrations show through it, but callers cannot
        // add or remove entries.
        return Collections.unmodifiableMap(providers);
    }

    /**
     * 退出登陆
     */
    public static synchronized void logOut() {
        LASConfig.checkInitialized();

        if (currentUser != null) {
            // 如果身份验证数据大于0的话
            if (currentUser.authTypes.size() > 0) {
                // Every linked type is passed on, and deauthorizeProvider skips types with no
                // registered provider.
                for (String authType : currentUser.authTypes) {
                    currentUser.deauthorizeProvider(authType);
                }
            }
            // Callers may still hold the old object, so its authentication and session state are
            // cleared as well as the reference being dropped.
            currentUser.authenticated = false;
            currentUser.sessionToken = null;
            currentUser.newUser = false;
        }
        // currentUserLoaded stays true, so the next load does not re-read the deleted file. With
        // automatic users enabled it goes straight to an anonymous log-in.
        currentUser = null;

        // 获取存放序列化对象的文件，并将其删除
        FileHandles.FileHandle file =
                FileHandles.absolute(LASConfig.getInternalDirectory(),
                        "currentUser");
        file.delete();
    }

    public static void enableAutomaticUser() {
        automaticUserEnabled = true;
    }

    /** 是否开启AutomaticUser */
    static boolean isAutomaticUserEnabled() {
        return automaticUserEnabled;
    }

    //------------------------------------------------------------------------------------------------------------------

    public static LASQuery<LASUser> getQuery() {
        return LASQuery.getQuery(LASUser.class);
    }

    /**
     * Clearing both fields makes the next load read the currentUser file again.
     */
    static void resetCurrentUser() {
        currentUser = null;
        currentUserLoaded = false;
    }

    /**
     * Locks on the class, like the static synchronized methods, so it cannot interleave with
     * logOut or loadCurrentUser.
     */
    void persistCurrentUser() {
        synchronized (LASUser.class) {
            // 更新脏属性
            dirty = false;

            // 检查数据是否完成服务端存储
            if (isTransient()) {
                // A user that isTransient reports as not yet stored on the server cannot become
                // the current user.
                throw new IllegalStateException("Cannot save a LASUser until it has been signed up. " +
                        "Call signUp first.");
            }
            // 如果没有完成身份验证
            if (!isSessionAuthenticated()) {
                // When this user is not yet authenticated, logOut first deauthorizes the previous
                // current user's providers and deletes its file. The lock is reentrant, so the
                // nested call is fine.
                logOut();
            }
            // 保存当前用户
            currentUser = this;
            authenticated = true;
            // Once persisted, the user counts as authenticated by its session and no longer by
            // pending linked authData.
            authDataLinked = false;

            // 将数据存储到currentUser中
            super.saveToFile("currentUser");
        }
    }

    /** 取消身份验证提供程序 */
    private void deauthorizeProvider(String authType) {
        // Both checks are needed: a type may be linked with no registered provider, or registered
        // but not linked to this user.
        if (providers.containsKey(authType) && authTypes.contains(authType)) {
            deauthorize(providers.get(authType));
        }
    }

    /**
     * 解除通过用户auth数据进行的对AuthenticationProvider的授权
     * @param provider 身份验证提供程序
     */
    private void deauthorize(AuthenticationProvider provider) {
        provider.deauthorize();
    }

    /**
     * 获取当前用户是否为身份验证的数据
     * @return 验证结果
     */
    public boolean isAuthenticated() {
        LASUser current = resolveCurrentUser(false);
        // True while authData is linked but not yet persisted, or when this object has a session
        // token and the same objectId as the current user. For example, a fetched copy of the
        // current user that has no session token returns false.
        return
                isAuthDataLinked() ||
                        sessionToken != null && current != null && getObjectId() != null
                                && getObjectId().equals(current.getObjectId());
    }

    /**当前LASUser是否关联身份验证数据
     * @return 是否包含身份验证数据
     */
    public boolean isAuthDataLinked() {
        return authDataLinked;
    }


    /**
     * 不允许为用户删除用户名字段。
     */
    @Override
    public void delete(String key) {
        // Removing the username throws the error from LASExceptionHandler.removeUserName instead
        // of deleting.
        if ("username".equals(key)) {
            throw LASExceptionHandler.removeUserName();
        }
        super.delete(key);
    }

    /**
     * 设置值到key
     */
    @Override
    public void put(String key, Object value) {
        // 当key名为username时
        if ("username".equals(key)) {
            // 删除匿名对象关联数据
            unlinkAnonymousAuth();
        }
        super.put(key, value);
    }

    /**
     * AnonymousUtils属性关联身份验证类型分配
     * @return 获取对应值，不存在则返回空
     */
    JSONObject getAnonymousAuthData() {
        // optJSONObject returns null both when the key is absent and when it holds
        // JSONObject.NULL, so a pending unlink looks the same as no data.
        return authData.optJSONObject(AuthType.ANONYMOUS.get());
    }

    /**
     * 指定类型的身份验证数据
     * @return 获取对应值，不存在则返回空
     */
    JSONObject getAuthData(String authType) {
        return authData.optJSONObject(authType);
    }


    // -----------------------------------------------------------------------------------------------------------------

    /**
     * 添加身份验证数据
     *
     * @param authType  身份验证类型
     * @param authData  身份验证JSONObject对象
     */
    void putAuthData(String authType, JSONObject authData) {
        // 如果key不为匿名类型
        if (!authType.equals(AuthType.ANONYMOUS.get())) {
            // 删除匿名对象关联数据
            unlinkAnonymousAuth();
        }
        // 设置身份验证对象
        authTypes.add(authType);
        // 添加authData对象下数据
        try {
            // Replaces any earlier data for this type. The dirty flag below makes isDirtyDeep
            // report a change even when no ordinary field changed.
            this.authData.put(authType, authData);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("authData", e);
        }
        // 数据更新
        dirty = true;
    }

    /**
     * 删除身份验证数据
     */
    void removeAuthData(String authType) {
        // 移除身份验证数据
        authTypes.remove(authType);
        // authData下对应authType设为null，保存时服务器解除关联，本地在合并结果时移除
        try {
            authData.put(authType, JSONObject.NULL);
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("authData", e);
        }
        dirty = true;
    }

    /** 恢复身份验证数据，恢复失败则删除 */
    public void restoreAuthData(String authType) {
        // Only a session-authenticated user hands its data to providers, so a user that is still
        // being built for log-in is skipped.
        if (!isSessionAuthenticated()) {
            return;
        }
        if (!providers.containsKey(authType)) {
            return;
        }

        AuthenticationProvider provider = providers.get(authType);
        // The type is marked for unlink only when the provider fails to restore and data for the
        // type exists. With no stored data, a failed restore changes nothing.
        if (!provider.restoreAuthentication(authData.optJSONObject(provider.getAuthType().get()))
                && authData.optJSONObject(authType) != null) {
            // 删除身份验证数据
            removeAuthData(authType);
        }
    }

    /** 删除匿名对象关联数据 */
    private void unlinkAnonymousAuth() {
        // 判断属性关联匿名数据
        if (LASAnonymousUtils.isLinked(this)) {
            // 从数据类型中移除
            authTypes.remove(AuthType.ANONYMOUS.get());
            // 设置authData中的匿名对象为null
            try {
                // JSONObject.NULL is kept instead of removing the key, so the unlink reaches the
                // server, and the password rule in encode sees the anonymous key set to null.
                authData.put(AuthType.ANONYMOUS.get(), JSONObject.NULL);
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("authData", e);
            }
        }
    }

    /**
     * 设置AnonymousUtils身份验证数据
     * @param authData 身份验证数据
     */
    public void setAnonymousAuthData(JSONObject authData) {
        // A null argument is ignored, and linkWithAuthData relies on that when the user had no
        // anonymous data before a failed link.
        if (authData != null) {
            // 身份验证类型存放数据
            authTypes.add(AuthType.ANONYMOUS.get());
            // authData对象存放数据
            try {
                this.authData.put(AuthType.ANONYMOUS.get(), authData);
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("authData", e);
            }
        }
    }

    /**
     * 获取身份验证类型
     * @return 身份验证类型
     */
    public Set<String> getAuthTypes() {
        // Returns the live set, not a copy, so a caller that changes it changes this user's state.
        return authTypes;
    }

    @Override
    JSONObject toJSON(ObjectEncoder encoder) {
        // Adds the client-held fields on top of the superclass JSON. Empty strings, a coin of 0, a
        // null emailVerified and an empty authData are left out.
        JSONObject json = super.toJSON(encoder);

        // sessionToken
        try {
            if (!TextUtils.isEmpty(sessionToken)) {
                json.put("sessionToken", sessionToken);
            }
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("sessionToken", e);
        }

        // passport
        try {
            if (!TextUtils.isEmpty(passport)) {
                json.put("passport", passport);
            }
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("passport", e);
        }

        // coin
        try {
            if (coin != 0) {
                json.put("coin", coin);
            }
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("coin", e);
        }

        // emailVerified
        try {
            if (emailVerified != null) {
                json.put("emailVerified", emailVerified);
            }
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("emailVerified", e);
        }

        // authData
        try {
            if (authData.length() > 0) {
                json.put("authData", authData);
            }
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("authData", e);
        }

        return json;
    }

    @Override
    public JSONObject encode(ObjectEncoder encoder) {
        JSONObject json = super.encode(encoder);

        if (getPasswordHash() != null) {
        }

        // authData
        try {
            if (authData.length() > 0) {
                json.put("authData", authData);
            }
        } catch (JSONException e) {
            throw LASExceptionHandler.encodeJsonError("authData", e);
        }

        // password
        if (authData.has(AuthType.ANONYMOUS.get())) {
            try {
                if (authData.get(AuthType.ANONYMOUS.get()).equals(JSONObject.NULL)) {
                    Validator.assertNotNull(password, "Password", false);
                    json.put("password", getPasswordHash());
                }
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("authData", e);
            }
        }

        return json;
    }

    /**
     * Each user-only key is copied to its field and removed from json before the superclass merge,
     * so it never becomes an ordinary attribute.
     */
    @Override
    void mergeFromJSON(JSONObject json, boolean includeAll) {
        // sessionToken
        if (json.has("sessionToken")) {
            try {
                sessionToken = json.getString("sessionToken");
                json.remove("sessionToken");
            } catch (JSONException e) {
                throw LASExceptionHandler.parseJsonError(e);
            }
        }

        // authData
        if (json.has("authData")) {
            try {
                JSONObject newAuthData = json.getJSONObject("authData");
                Iterator<String> keys = newAuthData.keys();
                while (keys.hasNext()) {
                    String auth = keys.next();
                    // Null entries are copied too, so an unlink the server confirms stays as
                    // JSONObject.NULL until removeNullAuthData drops it. Only non-null entries are
                    // added to authTypes, and existing types that are missing from newAuthData are
                    // kept.
                    authData.put(auth, newAuthData.get(auth));
                    if (!newAuthData.isNull(auth)) {
                        authTypes.add(auth);
                    }
                }
                json.remove("authData");
            } catch (JSONException e) {
                throw LASExceptionHandler.parseJsonError(e);
            }
        }

        // isNew
        if (json.has("isNew")) {
            try {
                newUser = json.getBoolean("isNew");
                json.remove("isNew");
            } catch (JSONException e) {
                throw LASExceptionHandler.parseJsonError(e);
            }
        }

        // passport
        if (json.has("passport")) {
            try {
                this.passport = json.getString("passport");
                json.remove("passport");
            } catch (JSONException e) {
                throw LASExceptionHandler.parseJsonError(e);
            }
        }

        // coin
        if (json.has("coin")) {
            try {
                this.coin = json.getLong("coin");
                json.remove("coin");
            } catch (JSONException e) {
                throw LASExceptionHandler.parseJsonError(e);
            }
        }

        // emailVerified
        if (json.has("emailVerified")) {
            try {
                emailVerified = json.getBoolean("emailVerified");
                json.remove("emailVerified");
            } catch (JSONException e) {
                throw LASExceptionHandler.parseJsonError(e);
            }
        }

        super.mergeFromJSON(json, includeAll);
    }

    public boolean isNew() {
        return newUser;
    }

    public Boolean isEmailVerified() {
        // Returns the field as it is, so null means unknown.
        Object value = emailVerified;

        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        return null;
    }

    public boolean isSessionAuthenticated() {
        return authenticated;
    }

    public String getUserName() {
        return getString("username");
    }

    public void setUserName(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        this.password = password;
        passwordHash = null;
        dirty = true;
    }

    public String getPasswordHash() {
        // Computed on first use and cached; null while no password is set.
        if (passwordHash == null && password != null) {
            passwordHash = Md5.encode(password);
        }
        return passwordHash;
    }

    @Override
    public boolean isDirtyDeep(boolean shouldCheckChildren) {
        // dirty covers password and authData changes, which are held outside the ordinary fields.
        if (dirty) {
            return true;
        }

        return super.isDirtyDeep(shouldCheckChildren);
    }

    public String getEmail() {
        return getString("email");
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public long getCoin() {
        return coin;
    }

    public String getPassportId() {
        return passport;
    }

    @Override
    public void beforeSave() {
        // Blocks saving unless the user has linked authData, or has a session token and is the
        // current user by objectId.
        if (!isAuthenticated()) {
            throw new IllegalStateException(
                    "Cannot save a LASUser that is not authenticated.");
        }
    }

    @Override
    public void replaceAndSaveCurrent(JSONObject json) {
        // The user is marked new whatever the reply holds, then written as the current user.
        super.replaceFromServer(json);
        newUser = true;

        dirty = false;
        persistCurrentUser();
    }

    @Override
    public void mergeFromServer(JSONObject json) {
        super.mergeFromServer(json);
        // Drops null authData entries and deauthorizes their providers before persisting, so the
        // saved file no longer lists unlinked types.
        removeNullAuthData();
        // Only a session-authenticated user is persisted, so merging a reply into some other user
        // does not make it current.
        if (isSessionAuthenticated()) {
            persistCurrentUser();
        }
    }

    @Override
    public void mergeAndSaveCurrent(JSONObject json) {
        // mergeFromServer may already persist an authenticated user. This persists again after
        // clearing dirty, and for an unauthenticated user persistCurrentUser first logs out the
        // previous current user.
        mergeFromServer(json);

        dirty = false;
        persistCurrentUser();
    }

    private void removeNullAuthData() {
        if (!isSessionAuthenticated()) {
            return;
        }

        // 移除空验证数据
        Iterator<String> iter = authData.keys();
        while (iter.hasNext()) {
            String auth = iter.next();
            if (authData.isNull(auth)) {
                // The iterator's remove takes the key out of authData itself while the loop is
                // still running.
                iter.remove();
                authTypes.remove(auth);

                if (providers.containsKey(auth)) {
                    AuthenticationProvider provider =
                            providers.get(auth);
                    provider.deauthorize();
                }
            }
        }
    }

    /**
     * Read from the ordinary fields under the reserved masterKey key; null when absent.
     */
    String getMasterKey() {
        if (has("masterKey")) {
            return getString("masterKey");
        }

        return null;
    }

    @Override
    boolean isProtectedKey(String key) {
        return getReservedKeys().contains(key) || super.isProtectedKey(key);
    }

    @Override
    boolean shouldApplyDefaultACL() {
        // User records never get the default ACL.
        return false;
    }

    @Override
    public void findDirtyObjects(boolean shouldSkip) {

    }

    @Override
    List<String> getReservedKeys() {
        return reservedKeys;
    }
}
