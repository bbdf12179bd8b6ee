/*
 * Base class for request commands. Each command carries a CommandType, which the is-predicates
 * test, and holds the JSON result or LASException that a subclass stores in parseResponse. Before
 * a request is sent, addHeaders builds the header map with the app id, a timestamped MD5 request
 * signature and, if there is one, the current user's session token. Timeout, retry count and
 * connect timeout have defaults here, while getEndpoint, getMethodName, getTimeoutDefault and
 * execute2 are left to subclasses. logResponse logs the outcome and rethrows any error, and
 * checkDirty lets save-style commands skip a request when nothing has changed.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.teltavo.LASConfig;
import com.teltavo.LASLog;
import com.teltavo.LASObject;
import com.teltavo.LASUser;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.utils.Md5;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbstractCommand {
    /**
     * Set once in the constructor; every is-predicate below compares against it.
     */
    CommandType type;
    /**
     * Filled in by subclasses and read back through getError and getResult.
     */
    LASException error;
    JSONObject result;

    /**
     * Per-command timeout in milliseconds, changed only through setTimeout or withLongTimeout.
     * getTimeoutMillis returns it unchanged unless the static flag is set.
     */
    private int timeout = -1;
    /**
     * Static, so setting it affects every command: while it is true, getTimeoutMillis returns
     * 30000 whatever the per-command value is.
     */
    public static boolean useLongTimeout = false;

    AbstractCommand(CommandType type) {
        this.type = type;
    }

    /**
     * Subclasses turn the server reply into result or error here and may throw LASException.
     */
    public abstract void parseResponse(JSONObject response) throws LASException;


    String getApiKey() {
        return LASConfig.getApiUrl();
    }

    String getClientKey() {
        return LASConfig.getClientKey();
    }

    int getRetryCount() {
        return 4;
    }

    int getConnectTimeout() {
        return 15000;
    }

    /**
     * Example: with useLongTimeout false after setTimeout(5000), this returns 5000; with the flag
     * true, it returns 30000.
     */
    int getTimeoutMillis() {
        return useLongTimeout ? 30000 : timeout;
    }

    /**
     * Returns this so calls can be chained.
     */
    AbstractCommand setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    abstract String getEndpoint();

    abstract String getMethodName();

    abstract int getTimeoutDefault();

    /**
     * Sets only this command's timeout to 30000 ms and leaves the static flag untouched.
     */
    public AbstractCommand withLongTimeout() {
        setTimeout(30 * 1000);
        return this;
    }

    LASException getError() {
        return error;
    }

    public JSONObject getResult() {
        return result;
    }

    /**
     * Any empty map, not just null, is replaced by a new HashMap, so an immutable empty map never
     * receives put calls. Callers must use the returned map, because a passed-in empty map is not
     * the one that gets filled.
     */
    Map<String, String> addHeaders(Map<String, String> headers) {
        if (headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }
        this.addSignature(headers, getAppId(), getAppKey());
        this.addSessionToken(headers, LASUser.getCurrentSessionToken());
        return headers;
    }

    public String getAppId() {
        return LASConfig.getApplicationId();
    }

    public String getAppKey() {
        return LASConfig.getClientKey();
    }

    /**
     * The signature is the MD5 of the current millisecond timestamp followed by the key, then a
     * comma and the same timestamp. For timestamp 1000 and key k the header is Md5.encode("1000k")
     * + ",1000". Each call takes a fresh timestamp.
     */
    void addSignature(Map<String, String> headers, String appId, String appKey) {
        long timeStamp = System.currentTimeMillis();
        String signature = Md5.encode(timeStamp + appKey) + "," + timeStamp;
        headers.put("X-LAS-AppId", appId);
        headers.put("X-LAS-Request-Sign", signature);
    }

    /**
     * A null or blank token adds no header; the log records only whether a token is present, never
     * the token itself.
     */
    void addSessionToken(Map<String, String> headers, String sessionToken) {
        if (!TextUtils.isEmpty(sessionToken)) {
            headers.put("X-LAS-Session-Token", sessionToken);
            LASLog.debugLogger.debug("AbstractCommand", "[SessionToken] present");
        } else {
            LASLog.debugLogger.debug("AbstractCommand", "[SessionToken] empty sessionToken");
        }
    }

    public abstract void execute2(LASCallback<?> callback);

    /**
     * When there is an exception, it is logged and rethrown, so callers reach the response branch
     * only on success. Code 0 logs the stack trace of the cause under [Error]; any other code logs
     * just the message under [Exception].
     */
    void logResponse(JSONObject response, LASException e) throws LASException {
        if (e != null) {
            String errorText = "[Error] ";
            if (e.getCode() == 0) {
                errorText += Log.getStackTraceString(e.getCause());
            } else {
                errorText = "[Exception] " + e.getMessage();
            }
            LASLog.d("AbstractCommand", errorText);
            throw e;
        }
        String respText = "[Response] ";
        if (response != null) {
            respText += response.toString();
        } else {
            respText += "empty response";
        }
        LASLog.d("AbstractCommand", respText);
    }

    /**
     * afterSave runs before the dirty check. Returns false, after completing the callback with two
     * nulls, when the object has no changes and the command is not FORCE_SAVE, so the caller can
     * skip the request; true means the request should go ahead.
     */
    boolean checkDirty(LASObject object, LASCallback<?> callback) {
        object.afterSave();
        if (!object.isDirty() && !isForceSave()) {
            if (callback != null) {
                callback.internalDone(null, null);
            }
            return false;
        }
        return true;
    }

    boolean isBecome() {
        return type == CommandType.BECOME;
    }

    /**
     * Counts FETCH along with SAVE and DELETE; DELETE_ALL and the batch types are not included.
     */
    boolean isWrite() {
        return isSave() || isDelete() || isFetch();
    }

    boolean isSave() {
        return type == CommandType.SAVE;
    }

    boolean isDelete() {
        return type == CommandType.DELETE;
    }

    boolean isDeleteAll() {
        return type == CommandType.DELETE_ALL;
    }

    boolean isFetch() {
        return type == CommandType.FETCH;
    }

    boolean isQuery() {
        return type == CommandType.QUERY;
    }

    boolean isFind() {
        return type == CommandType.FIND;
    }

    boolean isCount() {
        return type == CommandType.COUNT;
    }

    boolean isLogin() {
        return type == CommandType.LOGIN;
    }

    boolean isSignUp() {
        return type == CommandType.SIGN_UP;
    }

    boolean isVerifyOrReset() {
        return isRequestEmailVerify() || isRequestPasswordReset();
    }

    boolean isInfo() {
        return type == CommandType.INFO;
    }

    boolean isRequestPasswordReset() {
        return type == CommandType.REQUEST_PASSWORD_RESET;
    }

    boolean isRequestEmailVerify() {
        return type == CommandType.REQUEST_EMAIL_VERIFY;
    }

    /**
     * True only for BATCH_SAVE or BATCH_DELETE.
     */
    boolean isBatch() {
        return isBatchSave() || isBatchDelete();
    }

    boolean isBatchSave() {
        return type == CommandType.BATCH_SAVE;
    }

    boolean isBatchDelete() {
        return type == CommandType.BATCH_DELETE;
    }

    boolean isObserver() {
        return type == CommandType.OBSERVER;
    }

    boolean isAppUserInfo() {
        return type == CommandType.APP_USER_INFO;
    }

    boolean isEarnCoin() {
        return type == CommandType.EARN_COIN;
    }

    boolean isConsumeCoin() {
        return type == CommandType.CONSUME_COIN;
    }

    boolean isLogout() {
        return type == CommandType.LOGOUT;
    }

    boolean isLinkUser() {
        return type == CommandType.LINK_USER;
    }

    boolean isUnlinkUser() {
        return type == CommandType.UNLINK_USER;
    }

    boolean isDownload() {
        return type == CommandType.DOWNLOAD;
    }

    boolean isUpload() {
        return type == CommandType.UPLOAD;
    }

    boolean isGetInstall() {
        return type == CommandType.GET_INSTALL;
    }

    boolean isForceSave() {
        return type == CommandType.FORCE_SAVE;
    }

    boolean isReqAd() {
        return type == CommandType.REQ_AD;
    }

    boolean isTrackAd() {
        return type == CommandType.TRACK_AD;
    }

    boolean isFindSections() {
        return type == CommandType.FIND_SECTIONS;
    }

    boolean isFindSectionItems() {
        return type == CommandType.FIND_SECTION_ITEMS;
    }

    boolean isAddMessage() {
        return type == CommandType.ADD_MESSAGE;
    }

    boolean isCreateFolder() {
        return type == CommandType.CREATE_FOLDER;
    }

    boolean isFindFiles() {
        return type == CommandType.FIND_FILES;
    }

    boolean isMove() {
        return type == CommandType.MOVE;
    }

    boolean isCopy() {
        return type == CommandType.COPY;
    }

    boolean isShare() {
        return type == CommandType.SHARE;
    }

    boolean isCheckPassword() {
        return type == CommandType.CHECK_PASSWORD;
    }

    boolean isValidateUsername() {
        return type == CommandType.VALIDATE_USERNAME;
    }

    boolean isChangePassword() {
        return type == CommandType.CHANGE_PASSWORD;
    }

    boolean isStatistics() {
        return type == CommandType.STATISTICS;
    }

    /**
     * Some constants, such as LINK, UNLINK, PUSH, CALL_FUNCTION, OTHER, IDLE and CAMPAIGN_LIST,
     * have no matching is-predicate in this class.
     */
    public static enum CommandType {
        IDLE,

        SAVE,
        FETCH,
        DELETE,
        DELETE_ALL,
        BATCH_SAVE,
        BATCH_DELETE,
        BECOME,
        OBSERVER,

        QUERY,
        FIND,
        COUNT,

        SIGN_UP,
        LOGIN,
        LOGOUT,
        INFO,
        APP_USER_INFO,
        LINK,
        UNLINK,
        LINK_USER,
        UNLINK_USER,
        REQUEST_EMAIL_VERIFY,
        REQUEST_PASSWORD_RESET,
        PUSH,

        CALL_FUNCTION,

        EARN_COIN,
        CONSUME_COIN,

        DOWNLOAD,
        UPLOAD,
        GET_INSTALL,
        FORCE_SAVE,

        REQ_AD,
        VALIDATE_USERNAME,
        TRACK_AD,

        FIND_SECTIONS,
        FIND_SECTION_ITEMS,
        ADD_MESSAGE,

        OTHER,

        CREATE_FOLDER,
        FIND_FILES,
        MOVE,
        COPY,

        SHARE,
        CHECK_PASSWORD,
        CHANGE_PASSWORD,
        STATISTICS,
        CAMPAIGN_LIST;
    }

}
