/*
 * Exposes passport account operations as background calls. Each method builds a PassportRequest
 * whose command type selects the operation, passes that operation's arguments, and runs it with
 * execute2 so the result reaches the given callback. Saving instead goes through
 * LASDataManager.saveObjectTreeWith, with a factory that builds a SAVE request for each object it
 * is given. The class keeps no state of its own.
 */
package com.teltavo;

import com.teltavo.callback.ConsumeCoinCallback;
import com.teltavo.callback.EarnCoinCallback;
import com.teltavo.callback.GetCallback;
import com.teltavo.callback.LogInCallback;
import com.teltavo.callback.LogOutCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.callback.SignUpCallback;

import unnamed.AbstractCommand;
import unnamed.PassportRequest;

public final class LASPassportManager {
    private LASPassportManager() {
    }

    /**
     * 注册用户回调.
     *
     * @param passport 用户信息
     * @param callback 请求接口回调
     */
    public static void signUpInBackground(LASPassport passport,
                                          final SignUpCallback callback) {
        // Carries the whole passport, unlike login, which sends only the name and password
        // strings.
        new PassportRequest<>(AbstractCommand.CommandType.SIGN_UP,
                passport)
                .execute2(callback);
    }


    /**
     * 登陆用户回调.
     *
     * @param callback 请求接口回调
     */
    public static void logInInBackground(String userName, String password,
                                         final LogInCallback<LASPassport> callback) {
        new PassportRequest<>(AbstractCommand.CommandType.LOGIN,
                userName, password).execute2(callback);
    }

    /**
     * 获取用户公共信息回调.
     *
     * @param passport 用户信息
     * @param callback 请求接口回调
     */
    public static void getInfoInBackground(LASPassport passport,
                                           final GetCallback<LASPassport> callback) {
        new PassportRequest<>(AbstractCommand.CommandType.INFO,
                passport).execute2(callback);
    }

    /**
     * 获取用户APP相关信息回调.
     *
     * @param passport 用户信息
     * @param callback 请求接口回调
     */
    public static void getInfoWithAppInBackground(LASPassport passport,
                                                  final GetCallback<LASUser> callback) {
        // Same request shape as getInfoInBackground, but the APP_USER_INFO command and the
        // callback type make the result a LASUser rather than a LASPassport.
        new PassportRequest<>(AbstractCommand.CommandType.APP_USER_INFO,
                passport).execute2(callback);
    }

    /**
     * 异步保存用户信息.
     *
     * @param passport 用户信息
     * @param callback 请求接口回调
     */
    public static void saveInBackground(LASPassport passport,
                                        final SaveCallback callback) {
        saveWithFactory(passport, callback);
    }

    /**
     * 异步保存用户信息.
     *
     * @param passport 用户信息
     */
    public static void saveInBackground(LASPassport passport) {
        // Same save path with a null callback, for callers that do not need the outcome.
        saveInBackground(passport, null);
    }

    private static <T extends LASPassport> void saveWithFactory(T passport,
                                                                SaveCallback callback) {
        // saveObjectTreeWith receives a factory rather than a finished request, and each request
        // it creates is a SAVE PassportRequest for the object it is handed.
        LASDataManager.saveObjectTreeWith(passport, callback,
                new LASDataManager.RequestFactory<T>() {
                    @Override
                    public AbstractCommand createRequest(T object) {
                        return new PassportRequest<>(
                                AbstractCommand.CommandType.SAVE, object);
                    }
                });
    }


    /**
     * 用户获取充值币回调.
     *
     * @param callback 请求接口回调
     */
    public static void earnCoinInBackground(LASPassport passport, int amount,
                                            final EarnCoinCallback callback) {
        // The amount travels with the passport; earning and consuming differ only in the command
        // type and the callback type.
        new PassportRequest<>(AbstractCommand.CommandType.EARN_COIN,
                passport, amount).execute2(callback);
    }

    /**
     * 用户支出充值币回调.
     *
     * @param callback 请求接口回调
     */
    public static void consumeCoinInBackground(LASPassport passport, int amount,
                                               final ConsumeCoinCallback callback) {
        new PassportRequest<>(AbstractCommand.CommandType.CONSUME_COIN,
                passport, amount).execute2(callback);
    }


    /**
     * 注销登陆用户
     *
     * @param passport 登陆用户信息
     * @param callback 请求接口回调
     */
    public static void logOutInBackground(LASPassport passport,
                                          final LogOutCallback callback) {
        new PassportRequest<>(AbstractCommand.CommandType.LOGOUT,
                passport).execute2(callback);
    }

    /**
     * 绑定用户与第三方账号.
     *
     * @param loginId  登陆账号
     * @param user     注册用户信息
     * @param callback 请求接口回调
     */
    public static void linkInBackground(String loginId,
                                        String password, LASUser user, final SaveCallback callback) {
        // Unlike the other calls, this sends the login id and password together with the LASUser
        // to link.
        new PassportRequest<>(AbstractCommand.CommandType.LINK_USER,
                loginId, password, user).execute2(callback);
    }

    /**
     * 解绑用户与第三方账号.
     *
     * @param user     注册用户信息
     * @param callback 请求接口回调
     */
    public static void unlinkInBackground(LASUser user,
                                          final SaveCallback callback) {
        // Only the LASUser is sent; no credentials are passed for unlinking.
        new PassportRequest<>(AbstractCommand.CommandType.UNLINK_USER,
                user).execute2(callback);
    }

}
