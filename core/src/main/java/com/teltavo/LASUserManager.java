/*
 * Turns each user action into a UserRequest of one CommandType and runs it with execute2, passing
 * either the caller's callback or a wrapper around it. Saves go through
 * LASDataManager.saveObjectTreeWith with a factory that builds SAVE requests. Third-party log-in
 * and link first ask a registered AuthenticationProvider to authorize and then send its authData.
 * The link path puts the data on the user before saving and restores the earlier data if the save
 * fails. Password log-in and password change also keep LASCryptor's key in step with the password:
 * a stored masterKey is unwrapped with the password's MD5 hash, and otherwise a new key is
 * initialized from the password.
 */
package com.teltavo;

import com.teltavo.callback.ChangePasswordCallback;
import com.teltavo.callback.CheckPasswordCallback;
import com.teltavo.callback.DeleteCallback;
import com.teltavo.callback.GetCallback;
import com.teltavo.callback.LogInCallback;
import com.teltavo.callback.RequestEmailVerifyCallback;
import com.teltavo.callback.RequestPasswordResetCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.callback.SignUpCallback;
import com.teltavo.callback.ValidateUsernameCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import org.cryptonode.jncryptor.CryptorException;
import com.teltavo.external.social.common.AuthType;
import com.teltavo.external.social.common.AuthenticationProvider;
import com.teltavo.utils.Md5;

import org.json.JSONObject;

import unnamed.AbstractCommand;
import unnamed.AbstractCommand.CommandType;
import unnamed.UserRequest;

/**
 * LAS网络登陆相关数据的处理
 */

public final class LASUserManager {
    private LASUserManager() {
    }

    /**
     * 将新的LASUser注册到后端。
     *
     * @param user 一个带有username和password的LASUser
     */
    public static void signUpInBackground(LASUser user, SignUpCallback callback) {
        new UserRequest(CommandType.SIGN_UP, user).execute2(callback);
    }

    /**
     * 将本机数据存储至服务器端。
     *
     * @param user 要保存的user。
     */
    public static void saveInBackground(final LASUser user, final SaveCallback callback) {
        saveUser(user, callback);
    }

    public static void saveInBackground(final LASUser user) {
        saveInBackground(user, null);
    }

    private static void saveUser(final LASUser user, final SaveCallback callback) {
        // LASDataManager decides what in the tree is saved. Each request it asks this factory for
        // is a user SAVE command.
        LASDataManager.saveObjectTreeWith(
                user, callback, new LASDataManager.RequestFactory<LASUser>() {
                    @Override
                    public AbstractCommand createRequest(LASUser obj) {
                        return new UserRequest(CommandType.SAVE, obj);
                    }
                });
    }

    /**
     * 通过objectId获取数据。
     *
     * @param user 要获取数据的user
     */
    public static <T extends LASUser> void fetchInBackground(
            LASUser user, GetCallback<T> callback) {
        new UserRequest(CommandType.FETCH, user).execute2(callback);
    }

    /**
     * 从后端删除此 LASUser 。
     *
     * @param user 要删除的user。
     */
    public static void deleteInBackground(LASUser user, DeleteCallback callback) {
        new UserRequest(CommandType.DELETE, user).execute2(callback);
    }

    public static void deleteInBackground(LASUser user) {
        deleteInBackground(user, null);
    }

    /**
     * 通过username 和 password 登陆，结果通过回调函数返回。
     *
     * @param username 登陆的username
     * @param password 登陆的password
     */
    public static void logInInBackground(
            final String username, final String password, final LogInCallback<LASUser> callback) {
        // A fresh user carries only the credentials for the request.
        LASUser user = new LASUser();
        user.setUserName(username);
        user.setPassword(password);

        // The raw wrapper receives the reply through done and casts it to LASUser. The key
        // handling needs the plain password captured here.
        logInUser(user, new LogInCallback() {
            public void handleLogIn(LASUser user, LASException e) {
                try {
                    // The key stored at sign-up, wrapped with the password's hash; else a new one
                    String masterKey = user == null ? null : user.getMasterKey();
                    if (masterKey != null) {
                        // If the stored key cannot be unwrapped with this hash, the
                        // CryptorException is swallowed and the log-in result is still delivered.
                        LASCryptor.INSTANCE.unwrapKey(masterKey, Md5.encode(password));
                    } else if (e == null) {
                        // a failed log-in keeps the key of the session that is signed in
                        LASCryptor.INSTANCE.initialize(password);
                    }
                } catch (CryptorException cryptorException) {
                    // Ignore
                }

                if (callback != null) {
                    callback.internalDone(user, e);
                }
            }

            @Override
            public void done(AbstractUser user, LASException e) {
                handleLogIn((LASUser) user, e);
            }
        });
    }

    /**
     * 通过username 和 password 登陆，结果通过回调函数返回。
     *
     * @param username 登陆的username
     * @param password 登陆的password
     * @param userClass 您正在使用的LASUser的子类
     * @param callback 将被调用的回调函数
     */
    public static <T extends LASUser> void logInInBackground(
            String username, String password, Class<T> userClass, LogInCallback<T> callback) {
        LASUser user = LASObject.create(userClass);
        user.setUserName(username);
        user.setPassword(password);

        // Unlike the other overload, this one skips the key handling and passes the callback
        // straight through.
        logInUser(user, callback);
    }

    private static <T extends LASUser> void logInUser(LASUser user, LogInCallback<T> callback) {
        new UserRequest(CommandType.LOGIN, user).execute2(callback);
    }

    public static void logInWithAuthData(final AuthType authType, JSONObject authData, final LogInCallback<LASUser> callback) {
        final LASUser user = LASObject.create(LASUser.class);

        // The request user holds only this authData. On success restoreAuthData hands it back to
        // the provider, but only if the returned user is session-authenticated.
        user.putAuthData(authType.get(), authData);
        logInUser(user, new LogInCallback() {
            public void handleLogIn(LASUser user, LASException e) {
                if (e == null) {
                    user.restoreAuthData(authType.get());
                }

                if (callback != null) {
                    callback.done(user, e);
                }
            }

            @Override
            public void done(AbstractUser user, LASException e) {
                handleLogIn((LASUser) user, e);
            }
        });
    }


     static void logInWithAuthType(final AuthType authType, final LogInCallback<LASUser> callback) {
        // Throws IllegalArgumentException at once, before any authorization, when no provider of
        // this type has been registered.
        if (!LASUser.getProviders().containsKey(authType.get())) {
            throw new IllegalArgumentException(
                    "No authentication provider could be found for the provided authType");
        }
        final AuthenticationProvider provider =
                LASUser.getProviders().get(authType.get());

        // Authorize
        provider.authorize(new AuthenticationProvider.AuthenticationCallback() {
            @Override
            public void onSuccess() {
                // If the platform is not authorized, success ends quietly: no request is sent and
                // the caller's callback is not called. onCancel behaves the same way.
                if (provider.getPlatform().isAuthorized()) {
                    logInWithAuthData(provider.getAuthType(), provider.getAuthData(),
                            callback);
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(Throwable throwable) {
                // Provider errors become the authFailed exception, and the original throwable is
                // dropped.
                callback.internalDone(null,
                        LASExceptionHandler.authFailed());
            }
        });
    }

     static void unlinkAuthType(LASUser user, AuthType authType, SaveCallback callback) {
        // The type is set to JSONObject.NULL and saved. When the reply is merged, mergeFromServer
        // drops the entry locally.
        user.removeAuthData(authType.get());
        saveInBackground(user, callback);
    }

     static void linkAuthProvider(final LASUser user, final AuthType authType, final SaveCallback callback) {
        if (!LASUser.getProviders().containsKey(authType.get())) {
            throw new IllegalArgumentException(
                    "No authentication provider could be found for the provided authType");
        }
        final AuthenticationProvider provider =
                LASUser.getProviders().get(authType.get());

        // Authorize
        provider.authorize(new AuthenticationProvider.AuthenticationCallback() {
            @Override
            public void onSuccess() {
                if (provider.getPlatform().isAuthorized()) {
                    linkWithAuthData(user, provider.getAuthType(), provider.getAuthData(),
                            callback);
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(Throwable throwable) {
                // Unlike the log-in path, the link path wraps the provider's throwable in an
                // LASException.
                callback.internalDone(null,
                        new LASException(throwable));
            }
        });
    }

    public static void linkWithAuthData(
            final LASUser user, final AuthType authType, JSONObject authData, final SaveCallback callback) {
        // Both earlier values are read before putAuthData, which also marks any anonymous link for
        // removal, so a failed save can undo both changes.
        final JSONObject previousAuthData = user.getAnonymousAuthData();
        final JSONObject previousTypeAuthData = user.getAuthData(authType.get());
        user.putAuthData(authType.get(), authData);
        saveInBackground(user, new SaveCallback() {
            @Override
            public void done(LASException e) {
                if (e == null) {
                    user.restoreAuthData(authType.get());
                } else {
                    // 恢复该类型之前的身份验证数据（之前没有则移除），恢复之前的匿名身份验证数据
                    if (previousTypeAuthData != null) {
                        user.putAuthData(authType.get(), previousTypeAuthData);
                    } else {
                        user.removeAuthData(authType.get());
                    }
                    user.setAnonymousAuthData(previousAuthData);
                }

                if (callback != null) {
                    callback.done(e);
                }
            }
        });
    }

    public static void requestPasswordResetInBackground(String email, RequestPasswordResetCallback callback) {
        // Only the email is set, on a fresh user built just for this request.
        LASUser user = new LASUser();
        user.setEmail(email);

        new UserRequest(CommandType.REQUEST_PASSWORD_RESET, user).execute2(callback);
    }

    public static void requestEmailVerifyInBackground(String email, RequestEmailVerifyCallback callback) {
        LASUser user = new LASUser();
        user.setEmail(email);

        new UserRequest(CommandType.REQUEST_EMAIL_VERIFY, user).execute2(callback);
    }

    public static void becomeInBackground(String sessionToken, LogInCallback<LASUser> callback) {
        // The request is built from the session token alone, with no user object.
        new UserRequest(CommandType.BECOME, sessionToken).execute2(callback);
    }

    public static void checkPasswordInBackground(
            String username, String password, CheckPasswordCallback callback) {
        LASUser user = new LASUser();
        user.setUserName(username);
        user.setPassword(password);

        new UserRequest(CommandType.CHECK_PASSWORD, user).execute2(callback);
    }

    public static void validateUsernameInBackground(String username, ValidateUsernameCallback callback) {
        LASUser user = new LASUser();
        user.setUserName(username);
        new UserRequest(CommandType.VALIDATE_USERNAME, user).execute2(callback);
    }

    public static void changePasswordInBackground(final String username, final String password, final String newPassword, final ChangePasswordCallback callback) {

        // The old password is checked on the server first, and any error ends the change and goes
        // to the callback.
        checkPasswordInBackground(username, password, new CheckPasswordCallback() {
            @Override
            public void done(LASException e) {
                if (e != null) {
                    if (callback != null) {
                        callback.internalDone(null, e);
                    }
                    return;
                }
                // A null current user, or one with a different username, fails with authFailed
                // even after the server check has passed.
                final LASUser user = LASUser.getCurrentUser();
                // Only the signed-in user's own password is changed
                if (user == null || !username.equals(user.getUserName())) {
                    if (callback != null) {
                        callback.internalDone(null, LASExceptionHandler.authFailed());
                    }
                    return;
                }
                try {
                    // The key in memory is gone after a restart: take it back before it is re-wrapped
                    if (user.getMasterKey() != null) {
                        LASCryptor.INSTANCE.unwrapKey(user.getMasterKey(), Md5.encode(password));
                    }
                } catch (CryptorException cryptorException) {
                    // Ignore: a master key this password can't open leaves the key in memory as it is
                }
                // Only the objectId and the new password go with the request, on a fresh user. The
                // current user's other fields are not sent.
                final LASUser newUser = new LASUser();
                newUser.setPassword(newPassword);
                newUser.setObjectId(user.getObjectId());
                new UserRequest(CommandType.CHANGE_PASSWORD, newUser).execute2(new ChangePasswordCallback() {
                    @Override
                    public void done(LASException e) {
                        if (e == null) {
                            // The current user keeps the key wrapped with the new password
                            user.setUnchecked("masterKey", newUser.getMasterKey());
                            // Writes the current user's file again so the key wrapped with the new
                            // password survives a restart.
                            user.persistCurrentUser();
                        }
                        if (callback != null) {
                            callback.internalDone(null, e);
                        }
                    }
                });
            }
        });

    }
}
