/*
 * Describes one user-account call, such as sign-up, log-in, become, save, fetch, delete, find, or
 * a password or email action, as an AbstractCommand. The constructor validates the inputs for the
 * command kind. getTimeoutDefault picks the HTTP method, getMethodName builds the URL, getEndpoint
 * builds the JSON body, and addHeaders attaches a session token. execute2 hands the command to the
 * task matching its kind, and parseResponse stores either the result or an error in the inherited
 * fields.
 */
package unnamed;

import android.text.TextUtils;

import com.teltavo.LASCryptor;
import com.teltavo.LASInstallation;
import com.teltavo.LASLog;
import com.teltavo.LASObject;
import com.teltavo.LASUser;
import com.teltavo.callback.LASCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import org.cryptonode.jncryptor.CryptorException;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;
import com.android.volley.Request;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRequest extends AbstractCommand {

    private static final String TAG = UserRequest.class.getName();

    /**
     * Each constructor sets exactly one of user and sessionToken, and the other stays null.
     */
    private LASUser user;
    private String sessionToken;

    public UserRequest(CommandType commandType, LASUser user) {
        super(commandType);
        this.user = user;

        // Validation runs in the constructor, so an invalid command throws before it can be
        // executed.
        validate();
    }

    public UserRequest(CommandType commandType, String sessionToken) {
        super(commandType);

        this.sessionToken = sessionToken;

        validate();
    }

    @Override
    String getEndpoint() {
        JSONObject data = new JSONObject();

        // GET (0) and DELETE (3) requests carry no body
        switch (getTimeoutDefault()) {
            case Request.Method.GET:
            case Request.Method.DELETE:
                return null;
        }

        // The first matching command kind decides the body, and any kind not matched falls through
        // to the user's full encoding.
        if (isVerifyOrReset()) {
            try {
                data.put("email", user.getEmail());
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("email", e);
            }

        } else if (isSignUp()) {
            String masterKey;
            // Sign-up initialises the shared LASCryptor from the password hash and stores its
            // base64 secret key on the user as masterKey, before the encode call that follows.
            try {
                LASCryptor.INSTANCE.initialize(user.getPasswordHash());
                masterKey = LASCryptor.INSTANCE.getBase64SecretKey();
                user.setUnchecked("masterKey", masterKey);
            } catch (CryptorException e) {
                // A cryptor failure is rethrown unchecked and aborts building the body.
                throw new RuntimeException(e);
            }

            // encode replaces the empty data object, so password and installationIds are added on
            // top of the user's own encoding.
            data = user.encode(SaveOptions.defaults());
            try {
                data.put("password", user.getPasswordHash());
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("password", e);
            }

            JSONArray installationArray = new JSONArray();
            // The current installation id is sent as a one-element array.
            installationArray.put(LASInstallation.getCurrentInstallationId());
            try {
                data.put("installationIds", installationArray);
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("installationIds", e);
            }
        } else if (isLogin()) {
                data = user.encode(SaveOptions.defaults());

                JSONArray installationArray = new JSONArray();
                installationArray.put(LASInstallation.getCurrentInstallationId());
                try {
                    data.put("installationIds", installationArray);
                } catch (JSONException e) {
                    throw LASExceptionHandler.encodeJsonError("installationIds", e);
                }
                // A password log-in sends its credentials here, in the body, not in the URL
                if (user.getAuthTypes().isEmpty()) {
                    try {
                        data.put("password", user.getPasswordHash());
                    } catch (JSONException e) {
                        throw LASExceptionHandler.encodeJsonError("password", e);
                    }
                }
        } else if (isCheckPassword()) {
            try {
                data.put("username", user.getUserName());
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("username", e);
            }
            try {
                data.put("password", user.getPasswordHash());
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("password", e);
            }
        } else if (isValidateUsername()) {
            try {
                data.put("username", user.getUserName());
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("username", e);
            }
        } else if (isChangePassword()) {
            // The secret key is read before wrapKey is called with the new password hash. That
            // same key is then stored on the user and sent in the body.
            String masterKey = LASCryptor.INSTANCE.getBase64SecretKey();
            try {
                LASCryptor.INSTANCE.wrapKey(user.getPasswordHash());
                user.setUnchecked("masterKey", masterKey);
            } catch (CryptorException e) {
                throw new RuntimeException(e);
            }
            try {
                data.put("masterKey", masterKey);
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("masterKey", e);
            }

            try {
                data.put("password", user.getPasswordHash());
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("password", e);
            }

        } else {
            data = user.encode(SaveOptions.defaults());
        }

        // LASUtils.getString turns the finished JSON object into the string sent as the request
        // body.
        return LASUtils.getString(data);
    }

    @Override
    String getMethodName() {
        StringBuilder url = new StringBuilder();
        // Every URL starts with the value of getApiKey, followed by a path chosen by the command
        // kind.
        url.append(getApiKey());
        if (isLogin()) {
            // A log-in with no auth types uses the login path, while one with auth types is posted
            // to users.
            if (user.getAuthTypes().isEmpty()) {
                url.append("login");
            } else {
                url.append("users");
            }
        } else if (isRequestPasswordReset()) {
            url.append("requestPasswordReset");
        } else if (isRequestEmailVerify()) {
            url.append("requestEmailVerify");
        } else if (isCheckPassword()) {
            url.append("users/checkPassword");
        } else if (isValidateUsername()) {
            url.append("users/validate");
        } else if (isChangePassword()) {
            // Change-password writes straight to the user's object path, built from the class name
            // and the object id that validate has checked.
            url.append("classes/" + user.getClassName() + "/" + user.getObjectId());
        } else {
            url.append("users");
            // A write with an object id targets users/<id> and become targets users/me. Any other
            // kind reaching this branch uses bare users.
            if (isWrite() && !TextUtils.isEmpty(user.getObjectId())) {
                url.append("/").append(user.getObjectId());
            } else if (isBecome()) {
                url.append("/me");
            }

        }

        return url.toString();
    }

    @Override
    public void parseResponse(JSONObject response) throws LASException {
        // Validator.validate decides the error first, and a response that carries number is then
        // also checked as an affected count.
        error = Validator.validate(response);

        if (response.has("number")) {
            int count = response.optInt("number");

            // A count of 0 with no other error means nothing changed, so a save gets updateFailed
            // and a delete gets deleteFailed. For example {"number":0} on a save becomes an update
            // failure. optInt also yields 0 for a non-numeric value.
            if (count == 0) {
                if (error == null) {
                    if (isSave()) {
                        error = LASExceptionHandler.updateFailed();
                    } else if (isDelete()) {
                        error = LASExceptionHandler.deleteFailed();
                    }
                }
            }
        }

        // result is assigned only on success, so after an error it keeps whatever value it held
        // before.
        if (error == null) {
            result = response;
        }
        logResponse(result, error);
    }

    @Override
    int getTimeoutDefault() {
        // 0 = GET, 1 = POST, 2 = PUT, 3 = DELETE
        if (isFetch()
                || isBecome()
                || isFind()) {
            // Fetch, become and find use GET, which also makes getEndpoint send no body.
            return Request.Method.GET;
        } else if (isDelete()) {
            return Request.Method.DELETE;
        } else if (isSave()
                && !TextUtils.isEmpty(user.getObjectId())) {
            return Request.Method.PUT;
        } else if (isChangePassword()) {
            return Request.Method.PUT;
        }
        else if (isLogin()) {
            // a password log-in is posted too, so that its credentials stay out of the URL
            return Request.Method.POST;
        }

        // Every remaining kind, such as sign-up, email verify or reset, check-password and
        // validate-username, is sent as a POST.
        return Request.Method.POST;

    }

    @Override
    Map<String, String> addHeaders(Map<String, String> headers) {
        headers = super.addHeaders(headers);
        // Become sends the token it was built with. Other kinds send the user's token only when
        // the user is authenticated and the token is non-empty, and otherwise they only log.
        if (isBecome()) {
            addSessionToken(headers, sessionToken);
        } else if (user == null || !user.isAuthenticated() || TextUtils.isEmpty(user.getSessionToken())) {
            LASLog.debugLogger.debug(TAG, "[SessionToken] empty sessionToken");
        } else {
            addSessionToken(headers, user.getSessionToken());
        }
        return headers;
    }

    /**
     * Each kind checks only what its request needs. Sign-up needs credentials and no object id
     * yet, a password log-in needs credentials, save and delete need an authenticated user, fetch
     * needs an object id, and change-password needs the object and its id.
     */
    void validate() {
        if (isSignUp()) {
            assertUser();
            assertCredentials();
            assertNotSignedUp();
        } else if (isLogin()) {
            assertUser();
            if (user.getAuthTypes().isEmpty()) {
                assertCredentials();
            }
        } else if (isSave() || isDelete()) {
            assertUser();
            assertAuthenticated();
            if (isSave()) {
                // afterSave runs during validation, before the request is built or sent.
                user.afterSave();
            }
        } else if (isFetch()) {
            assertUser();
            assertObjectIdPresent();
        } else if (isVerifyOrReset()) {
            assertEmail();
        } else if (isBecome()) {
            assertSessionToken();
        } else if (isCheckPassword()) {
            assertCredentials();
        } else if (isValidateUsername()) {
            Validator.assertNotNull(user.getUserName(), "Username");
        } else if (isChangePassword()) {
            assertObject(user);
            assertObjectId(user);
        }
    }


    private void assertObject(LASObject obj) {
        Validator.assertNotNull(obj, "Object");
    }

    private void assertObjectId(LASObject obj) {
        if (TextUtils.isEmpty(obj.getObjectId())) {
            throw LASExceptionHandler.missingObjectId();
        }
    }

    private void assertSessionToken() {
        if (TextUtils.isEmpty(sessionToken)) {
            throw LASExceptionHandler.notAuthenticated();
        }
    }

    private void assertCredentials() {
        Validator.assertNotNull(user.getUserName(), "Username");
        Validator.assertNotNull(user.getPasswordHash(), "Password");
    }

    private void assertNotSignedUp() {
        if (!TextUtils.isEmpty(user.getObjectId())) {
            throw new IllegalArgumentException(
                    "Cannot sign up a user that has already signed up.");
        }
    }

    private void assertEmail() {
        Validator.assertNotNull(user.getEmail(), "Email");
    }

    private void assertUser() {
        Validator.assertNotNull(user, "User");
    }

    private void assertObjectIdPresent() {
        if (TextUtils.isEmpty(user.getObjectId())) {
            throw LASExceptionHandler.missingObjectId();
        }
    }

    private void assertAuthenticated() {
        if (!user.isAuthenticated()) {
            throw LASExceptionHandler.notAuthenticated();
        }
    }

    @Override
    public void execute2(LASCallback callback) {
        if (isSignUp()) {
            new SignUpTask<>(user, this, callback).execute();
        } else if (isLogin()) {
            new LoginTask<>(user, this, callback).execute();
        } else if (isBecome()) {
            // Become has no user, so LoginTask gets a temporary LASUser that carries only the
            // session token.
            LASUser tmpUser = new LASUser();
            tmpUser.setSessionToken(sessionToken);
            new LoginTask<>(tmpUser, this, callback).execute();
        } else if (isRequestPasswordReset()) {
            new GenericRequestTask<>(this, callback).execute();
        } else if (isRequestEmailVerify()) {
            new UserRequestTask<>(this, callback).execute();
        } else if (isSave() && checkDirty(user, callback)) {
            new UserSaveTask<>(user, this, callback).execute();
        } else if (isFetch()) {
            new ObjectSaveTask<>(user, this, callback).execute();
        } else if (isDelete()) {
            new ObjectMarkOperation(user, this, callback).execute();
        } else if (isFind()) {
            // Find queries the _User class through UserQueryTask, and a kind that matches no
            // branch starts no task at all.
            new UserQueryTask<>("_User", this, callback).execute();
        } else if (isCheckPassword()) {
            new BooleanResultOperation<>(this, callback).execute();
        } else if (isValidateUsername()) {
            new UsernameCheckTask<>(this, callback).execute();
        } else if (isChangePassword()) {
            new ObjectSaveOperation<>(user, this, callback).execute();
        }
    }


}
