/*
 * Builds passport account requests: sign-up, login, user info, save, earning and consuming coins,
 * logout, app user info, and linking or unlinking an LASUser. Each constructor stores the fields
 * its type needs and runs validateArgs at once. getTimeoutDefault picks the Volley HTTP method,
 * which getEndpoint also consults to skip the body for GET. getMethodName picks the passport path,
 * addHeaders attaches a session token, and execute2 sends the request through a type-specific
 * task.
 */
package unnamed;

import android.text.TextUtils;

import com.teltavo.LASPassport;
import com.teltavo.LASUser;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Md5;
import com.teltavo.utils.Validator;
import com.android.volley.Request;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request used to deal with passport data.
 */
public class PassportRequest<T extends LASPassport> extends AbstractCommand {

    /**
     * Stays null when the request is built by the login, link or unlink constructors.
     */
    private T passport;
    private LASUser user;
    private String loginId;
    private String password;
    /**
     * Only the coin constructor sets it, and checkCoinAmount requires it to be strictly positive.
     */
    private int coinAmount;

    /**
     * Constructor for earn/consume coin request.
     *
     * @param type Type of this request
     * @param passport Associated LASPassport instance
     * @param coin The transfer amount
     */
    public PassportRequest(CommandType type, T passport, int coin) {
        super(type);
        this.passport = passport;
        coinAmount = coin;
        validateArgs();
    }

    /**
     * Constructor for requests that act on a passport.
     *
     * @param type Type of this request
     * @param passport Associated LASPassport instance
     */
    public PassportRequest(CommandType type, T passport) {
        super(type);
        this.passport = passport;
        validateArgs();
    }

    /**
     * Constructor for unlink user request.
     *
     * @param type Type of this request
     * @param user Associated LASUser.
     */
    public PassportRequest(CommandType type, LASUser user) {
        super(type);
        this.user = user;
        validateArgs();
    }

    /**
     * Constructor for login request.
     *
     * @param type     Type of this request
     * @param loginId  Account of the user
     * @param password Password of the account
     */
    public PassportRequest(CommandType type, String loginId, String password) {
        super(type);
        this.loginId = loginId;
        this.password = password;
        validateArgs();
    }

    /**
     * Constructor for user link request.
     *
     * @param type     Type of this request
     * @param loginId  Account of the user
     * @param password Password of the account
     * @param user     Current logged-in user
     */
    public PassportRequest(CommandType type, String loginId, String password, LASUser user) {
        super(type);
        this.loginId = loginId;
        this.password = password;
        this.user = user;
        validateArgs();
    }

    @Override
    String getEndpoint() {
        // GET requests (info, logout, app user info) send no body.
        if (getTimeoutDefault() == Request.Method.GET) {
            return null;
        }

        JSONObject json = new JSONObject();
        if (isSignUp()) {
            // Sign-up sends the passport's encoded fields plus its stored password hash under
            // "password".
            json = passport.encode(SaveOptions.defaults());
            try {
                json.put("password", passport.getPasswordHash());
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("password", e);
            }
        } else if (isLogin() || isLinkUser()) {
            try {
                json.put("loginid", loginId);
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("loginId", e);
            }
            try {
                // Login and link send the password only after Md5.encode, under "password", with
                // the account id under "loginid".
                json.put("password", Md5.encode(password));
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("password", e);
            }
        } else if (isSave()) {
            // Save sends the encoded passport fields, while the objectId travels in the URL from
            // getMethodName.
            json = passport.encode(SaveOptions.defaults());
        } else if (isEarnCoin() || isConsumeCoin()) {
            try {
                json.put("coin", coinAmount);
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("coin", e);
            }
        }
        // Types with no branch above, such as unlink, send an empty JSON object.
        return LASUtils.getString(json);
    }

    @Override
    String getMethodName() {
        String methodName = getApiKey() + "passport/";
        if (isSignUp()) {
            methodName += "register";
        } else if (isLogin()) {
            methodName += "login";
        } else if (isInfo()) {
            methodName += "getUserInfo";
        } else if (isSave()) {
            // Save addresses the passport by objectId, which validateArgs has required to be
            // non-empty.
            methodName += passport.getObjectId();
        } else if (isEarnCoin()) {
            methodName += "earnAppCoin";
        } else if (isConsumeCoin()) {
            methodName += "consumeAppCoin";
        } else if (isLogout()) {
            methodName += "logout";
        } else if (isAppUserInfo()) {
            methodName += "getAppUserInfo";
        } else if (isLinkUser()) {
            methodName += "appUser/linkInBackground";
        } else if (isUnlinkUser()) {
            methodName += "appUser/unlinkInBackground";
        }

        return methodName;
    }

    @Override
    public void parseResponse(JSONObject response) throws LASException {
        error = Validator.validate(response);
        // A response with number 0 and no other error is turned into updateFailed for save or
        // deleteFailed for delete. For example, {"number":0} on a save becomes an error, and
        // result is not assigned.
        if (response.has("number")) {
            int number = response.optInt("number");
            if (number == 0 && error == null) {
                if (isSave()) {
                    error = LASExceptionHandler.updateFailed();
                } else if(isDelete()) {
                    error = LASExceptionHandler.deleteFailed();
                }
            }
        }
        if (error == null) {
            this.result = response;
        }
        logResponse(result, error);
    }

    @Override
    Map<String, String> addHeaders(Map<String, String> headers) {
        Map<String, String> headerFilled = super.addHeaders(headers);
        // The passport's own token is used whenever it is authenticated. Link and unlink fall back
        // to the user's token, which checkUser has required to be non-empty.
        if (passport != null && passport.isAuthenticated()) {
            addSessionToken(headerFilled, passport.getSessionToken());
        } else if (isLinkUser() || isUnlinkUser()) {
            addSessionToken(headerFilled, user.getSessionToken());
        }
        return headerFilled;
    }

    @Override
    int getTimeoutDefault() {
        // Returns a Volley Request.Method constant: GET for info, logout and app user info, PUT
        // for save, and POST for all other types.
        if (isInfo() || isLogout() || isAppUserInfo()) {
            return Request.Method.GET;
        } else if (isSave()) {
            return Request.Method.PUT;
        }
        return Request.Method.POST;
    }

    void validateArgs() {
        // Each type checks only what its URL, body and headers need. For example, a coin request
        // needs a passport with an objectId, an authenticated session and a positive amount.
        if (isSignUp()) {
            checkPassport();
            checkPassword();
            checkEmail();
        } else if (isLogin()) {
            checkLoginCredentials();
        } else if (isInfo() || isAppUserInfo()) {
            checkPassport();
            checkAuthenticated();
        } else if (isSave()) {
            checkPassport();
            checkObjectId();
            checkAuthenticated();
            // afterSave runs during construction and only after the checks pass, so a failed check
            // leaves the passport untouched.
            passport.afterSave();
        } else if (isEarnCoin() || isConsumeCoin()) {
            checkPassport();
            checkObjectId();
            checkAuthenticated();
            checkCoinAmount();
        } else if (isLogout()) {
            checkAuthenticated();
        } else if(isLinkUser()) {
            checkLoginCredentials();
            checkUser();
        } else if(isUnlinkUser()) {
            checkUser();
        }
    }

    private void checkLoginCredentials() {
        Validator.assertNotNull(loginId, "LoginId");
        Validator.assertNotNull(password, "Password");
    }

    private void checkUser() {
        Validator.assertNotNull(this.user, "User");
        // A user without a session token counts as not authenticated.
        if (TextUtils.isEmpty(this.user.getSessionToken())) {
            throw LASExceptionHandler.notAuthenticated();
        }
    }

    private void checkObjectId() {
        if (TextUtils.isEmpty(passport.getObjectId())) {
            throw LASExceptionHandler.missingObjectId();
        }
    }

    private void checkCoinAmount() {
        // Zero and negative amounts throw separate IllegalArgumentExceptions, and 1 or more
        // passes.
        if (coinAmount == 0) {
            throw new IllegalArgumentException("Coin can not be zero.");
        }
        if (coinAmount < 0) {
            throw new IllegalArgumentException("Coin can not be negative number.");
        }
    }

    private void checkAuthenticated() {
        if (!passport.isAuthenticated()) {
            throw LASExceptionHandler.notAuthenticated();
        }
    }

    private void checkPassport() {
        Validator.assertNotNull(passport, "Passport");
    }

    private void checkPassword() {
        // The password check also requires a user name, so sign-up needs user name, password hash
        // and email.
        checkUsername();
        Validator.assertNotNull(passport.getPasswordHash(), "Password");
    }

    private void checkUsername() {
        Validator.assertNotNull(passport.getUserName(), "Username");
    }

    private void checkEmail() {
        Validator.assertNotNull(passport.getEmail(), "Email");
    }

    @Override
    public void execute2(LASCallback callback) {
        if (isSignUp()) {
            new SignUpTask<>(passport, this, callback).execute();
        } else if (isLogin()) {
            // Login requests hold no passport, so login starts from a fresh LASPassport.
            new LoginTask<>(new LASPassport(), this, callback).execute();
        } else if (isInfo()) {
            new ObjectSaveTask<>(passport, this, callback).execute();
        } else if (isAppUserInfo()) {
            new ObjectSaveTask<>(new LASUser(), this, callback).execute();
        } else if (isSave() && checkDirty(passport, callback)) {
            new UserSaveTask<>(passport, this, callback).execute();
        } else if (isEarnCoin()) {
            new CoinFetchTask(this, callback).execute();
        } else if (isConsumeCoin()) {
            new CoinFetchOperation(this, callback).execute();
        } else if (isLogout()) {
            new LogoutTask<>(passport, this, callback).execute();
        } else if(isLinkUser()) {
            // Link and unlink both use UserSaveTask with only this request. The URL chosen in
            // getMethodName tells them apart.
            new UserSaveTask<>(this, callback).execute();
        } else if(isUnlinkUser()) {
            new UserSaveTask<>(this, callback).execute();
        }
    }
}
