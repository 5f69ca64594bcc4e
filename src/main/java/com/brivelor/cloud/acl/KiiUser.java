/*
 * Wraps one cloud user record and the REST calls made on it. Static methods log in, look users up,
 * reset passwords, and change or re-verify the logged-in user's phone or e-mail. Instance methods
 * act on a user that has an ID. Every login path ends in logInWithToken, which makes the user
 * current in KiiApp and hands the token to KiiHttpClient. All requests go through send, which adds
 * the app ID and key headers and an auth header, and parse turns each reply read back into JSON.
 */
package com.brivelor.cloud.acl;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brivelor.cloud.b.callback.ResultCallback;
import com.brivelor.cloud.b.error.ServiceRuntimeException;
import com.brivelor.cloud.b.httperror.HttpErrorException;
import com.brivelor.cloud.b.http.HttpResult;
import com.brivelor.cloud.b.http.KiiHttpClient;
import com.brivelor.cloud.image.ValidationUtils;
import com.brivelor.cloud.task.TaskExecutor;
import com.brivelor.cloud.task.UserAction;
import com.brivelor.cloud.task.UserTask;

/**
 * A user of the app. The login name, e-mail address and phone number are kept in the record under
 * "loginName", "emailAddress" and "phoneNumber"; other attributes go through the JsonRecord setters.
 */
public final class KiiUser extends JsonRecord implements Scope, Addressable {
    /**
     * Null until the user is registered, read from server JSON or made by fromId. requireId guards
     * the instance calls that put the ID in a URL, while the static change and resend calls use
     * the current user's ID as it is.
     */
    private String userId;
    /**
     * Only logInWithToken sets this, so users from lookups, fromId or register have none.
     */
    private String accessToken;

    /**
     * One set shared by every instance and passed to JsonRecord by both constructors.
     */
    private static HashSet RESERVED_KEYS;
    static {
        RESERVED_KEYS = new HashSet();
        RESERVED_KEYS.add("userID");
        RESERVED_KEYS.add("loginName");
        RESERVED_KEYS.add("emailAddress");
        RESERVED_KEYS.add("phoneNumber");
        RESERVED_KEYS.add("country");
        RESERVED_KEYS.add("password");
    }

    KiiUser() {
        super(RESERVED_KEYS);
    }

    /**
     * A user as the server returns it, with its "userID".
     */
    KiiUser(JSONObject json) {
        super(json, RESERVED_KEYS);
        // A reply without "userID" leaves the ID null, so later requireId calls throw.
        this.userId = json.optString("userID", null);
    }

    public static LoginIdBuilder builder() {
        return new LoginIdBuilder();
    }

    /**
     * The logged-in user, or null when nobody is logged in.
     */
    public static KiiUser getCurrent() {
        return KiiApp.getCurrentUser();
    }

    /**
     * Logs in with a user name, e-mail address or phone number ("+86...") and a password.
     */
    public static KiiUser logIn(String identifier, String password) throws IOException,
            HttpErrorException {
        // The country is null here, so body leaves it out: logIn("alice", "pw") posts
        // {"username":"alice","password":"pw"}.
        return logIn(identifier, password, null);
    }

    /**
     * Logs in with a phone number without country code, and the country it belongs to.
     */
    public static KiiUser logInWithLocalPhone(String phone, String country, String password)
            throws IOException, HttpErrorException {
        if (TextUtils.isEmpty(country)) {
            throw new IllegalArgumentException("Country is empty");
        }
        // The country goes along with the local number in the token request.
        return logIn(phone, password, country);
    }

    private static KiiUser logIn(String identifier, String password, String country)
            throws IOException, HttpErrorException {
        ValidationUtils.checkClientReady(false);
        if (TextUtils.isEmpty(identifier) || TextUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Login id or password is empty");
        }
        // The token endpoint hangs directly off the server URL, not under apps/{appId} like the
        // user URLs.
        HttpPost request = new HttpPost(ValidationUtils.joinPath(KiiApp.getServerUrl(), "oauth2",
                "token"));
        JSONObject response = parse(send(request,
                body("username", identifier, "password", password, "country", country)));
        try {
            // A second request turns the token into a user record and makes it current. A reply
            // without "access_token" becomes ServiceRuntimeException.
            return logInWithToken(response.getString("access_token"));
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    /**
     * Logs in with an access token from an earlier login.
     */
    public static KiiUser logInWithToken(String token) throws IOException, HttpErrorException {
        ValidationUtils.checkClientReady(false);
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Token is empty");
        }
        HttpGet request = new HttpGet(usersUrl("me"));
        // Setting the header before send means send does not add its own Authorization header, so
        // this token is the one used.
        request.setHeader("Authorization", "Bearer " + token);
        KiiUser user = new KiiUser(parse(send(request, null)));
        // The token is stored on the user before the user becomes current. Because the current
        // user and the client token change only after the record was read, a failed request leaves
        // the previous current user in place.
        user.accessToken = token;
        KiiApp.getInstance().setCurrentUser(user);
        KiiHttpClient.setToken(token);
        return user;
    }

    public static void logOut() {
        KiiApp.reset();
    }

    public static KiiUser findUserByUserName(String userName) throws IOException,
            HttpErrorException {
        return findUser("LOGIN_NAME:", userName);
    }

    public static KiiUser findUserByPhone(String phone) throws IOException, HttpErrorException {
        return findUser("PHONE:", phone);
    }

    public static KiiUser findUserByEmail(String email) throws IOException, HttpErrorException {
        return findUser("EMAIL:", email);
    }

    /**
     * The prefix picks the lookup kind; for example, findUserByUserName("bob") requests
     * {server}/apps/{appId}/users/LOGIN_NAME:bob.
     */
    private static KiiUser findUser(String prefix, String value) throws IOException,
            HttpErrorException {
        ValidationUtils.checkClientReady(false);
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException("Search value is empty");
        }
        return new KiiUser(parse(send(new HttpGet(usersUrl(prefix + value)), null)));
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && ValidationUtils.isEmail(email);
    }

    public static boolean isValidPhone(String phone) {
        return !TextUtils.isEmpty(phone) && ValidationUtils.isPhoneNumber(phone);
    }

    public static boolean isValidUserName(String userName) {
        return !TextUtils.isEmpty(userName) && ValidationUtils.isValidKey(userName);
    }

    /**
     * Asks the server to send a password reset mail to the address.
     */
    public static void resetPassword(String email) throws IOException, HttpErrorException {
        ValidationUtils.checkClientReady(false);
        if (!isValidEmail(email)) {
            throw new IllegalArgumentException("Invalid Email format:" + email);
        }
        // Only the address in the URL is needed, and the request has no body.
        send(new HttpPost(usersUrl("EMAIL:" + email, "password", "request-reset")), null);
    }

    /**
     * Runs resetPassword on TaskExecutor; the outcome goes to callback. Call from the main thread.
     *
     * @return the task's request id
     */
    public static int resetPassword(ResultCallback callback, String email) {
        UserTask task = new UserTask(UserAction.RESET_PASSWORD, null, callback, email);
        TaskExecutor.getInstance().execute(task);
        return task.getRequestId();
    }

    /**
     * Changes the logged-in user's phone number; the new number is unverified.
     */
    public static void changePhone(String phone) throws IOException, HttpErrorException {
        KiiUser user = loggedIn();
        if (!isValidPhone(phone)) {
            throw new IllegalArgumentException("Invalid Phone format:" + phone);
        }
        // The local record changes only after the server accepted the new number. If send throws,
        // getPhone still returns the old one.
        send(new HttpPut(usersUrl(user.userId, "phone-number")), body("phoneNumber", phone));
        user.set("phoneNumber", phone);
    }

    public static void changeEmail(String email) throws IOException, HttpErrorException {
        KiiUser user = loggedIn();
        if (!isValidEmail(email)) {
            throw new IllegalArgumentException("Invalid Email format:" + email);
        }
        send(new HttpPut(usersUrl(user.userId, "email-address")), body("emailAddress", email));
        // Same order as changePhone: the server first, then the local copy.
        user.set("emailAddress", email);
    }

    public static void resendPhoneVerificationCode() throws IOException, HttpErrorException {
        KiiUser user = loggedIn();
        send(new HttpPost(usersUrl(user.userId, "phone-number", "resend-verification")), null);
    }

    public static void resendEmailVerification() throws IOException, HttpErrorException {
        KiiUser user = loggedIn();
        send(new HttpPost(usersUrl(user.userId, "email-address", "resend-verification")), null);
    }

    private static KiiUser loggedIn() {
        ValidationUtils.checkClientReady(true);
        // Returns the current user after checkClientReady(true). The change and resend calls use
        // its ID without going through requireId.
        return getCurrent();
    }

    /**
     * A user from a URI "kiicloud://users/{userId}".
     */
    public static KiiUser fromUri(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("Input uri is null");
        }
        if (!"kiicloud".equals(uri.getScheme()) || !"users".equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1) {
            throw new IllegalArgumentException("Do not support this uri:" + uri);
        }
        return fromId(uri.getPathSegments().get(0));
    }

    public static KiiUser fromId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("User id is empty");
        }
        // The user carries only its ID, and its attributes stay empty until refresh().
        KiiUser user = new KiiUser();
        user.userId = userId;
        return user;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        // Null until the record holds "loginName", for example for a user made by fromId before
        // refresh.
        return getStringOrDefault("loginName", null);
    }

    public String getEmail() {
        return getStringOrDefault("emailAddress", null);
    }

    public String getPhone() {
        return getStringOrDefault("phoneNumber", null);
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * "kiicloud://users/{userId}", or null for a user with no ID yet.
     */
    public Uri toUri() {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        return Uri.parse(ValidationUtils.joinPath("kiicloud://", "users", userId));
    }

    /**
     * A bucket of this user's own objects.
     */
    public Bucket bucket(String bucketName) {
        return new Bucket(this, bucketName);
    }

    /**
     * Sends the attributes changed since the last save.
     */
    public void update() throws IOException, HttpErrorException {
        ValidationUtils.checkClientReady(false);
        // Only the keys in modified are sent. That set is cleared only after the call succeeds, so
        // a failed update can be retried with the same changes.
        send(new HttpPost(usersUrl(requireId())), modified);
        modified = new JSONObject();
    }

    public void refresh() throws IOException, HttpErrorException {
        ValidationUtils.checkClientReady(false);
        // Replaces the whole record with the server's copy. Pending changes in modified are kept,
        // so update still sends them.
        json = parse(send(new HttpGet(usersUrl(requireId())), null));
    }

    /**
     * Creates this user (built through LoginIdBuilder) in the cloud with the password. It does not
     * log in.
     */
    public void register(String password) throws IOException, HttpErrorException {
        ValidationUtils.checkClientReady(false);
        // A user that already has an ID, whether from the server or from fromId, is refused.
        if (userId != null) {
            throw new IllegalStateException("User is already registered");
        }
        if (TextUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Password is empty");
        }
        JSONObject request;
        try {
            // The JSON is copied through its text, so the password goes only into the request and
            // never into this user's record.
            request = new JSONObject(json.toString());
            request.put("password", password);
        } catch (JSONException e) {
            throw new RuntimeException("Unexpected error!", e);
        }
        JSONObject response = parse(send(new HttpPost(usersUrl()), request));
        try {
            userId = response.getString("userID");
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
        // The server's reply becomes the record, and pending changes are dropped.
        json = response;
        modified = new JSONObject();
    }

    public void changePassword(String oldPassword, String newPassword) throws IOException,
            HttpErrorException {
        ValidationUtils.checkClientReady(false);
        // Neither password is checked here, and body leaves out a null one.
        send(new HttpPut(usersUrl(requireId(), "password")),
                body("oldPassword", oldPassword, "newPassword", newPassword));
    }

    public void delete() throws IOException, HttpErrorException {
        ValidationUtils.checkClientReady(false);
        // After deletion, the local object keeps its ID and attributes.
        send(new HttpDelete(usersUrl(requireId())), null);
    }

    public void verifyPhone(String code) throws IOException, HttpErrorException {
        ValidationUtils.checkClientReady(false);
        send(new HttpPost(usersUrl(requireId(), "phone-number", "verify")),
                body("verificationCode", code));
    }

    /**
     * The groups this user is a member of.
     */
    public List<KiiGroup> memberOfGroups() throws IOException, HttpErrorException {
        ValidationUtils.checkClientReady(false);
        // The member filter is a query parameter on the app's groups URL, not a path under the
        // user.
        String url = ValidationUtils.joinPath(KiiApp.getServerUrl(), "apps", KiiApp.getAppId(),
                "groups") + "?is_member=" + requireId();
        JSONObject response = parse(send(new HttpGet(url), null));
        List<KiiGroup> groups = new ArrayList<KiiGroup>();
        try {
            JSONArray array = response.getJSONArray("groups");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Each entry needs groupID, while name and owner fall back to null. One entry
                // without an ID fails the whole call with ServiceRuntimeException.
                KiiGroup group = KiiGroup.fromId(item.getString("groupID"));
                group.setName(item.optString("name", null));
                group.setOwner(item.optString("owner", null));
                groups.add(group);
            }
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
        return groups;
    }

    /**
     * Writes a reserved key (login name, e-mail, phone) that the public setters refuse.
     */
    void set(String key, Object value) {
        try {
            // Writes only to the record, not to modified, so update() does not send these keys.
            json.put(key, value);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    private String requireId() {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalStateException("User has no ID, register or log in first");
        }
        return userId;
    }

    /**
     * The parts follow the users segment; for example, usersUrl(id, "password") gives
     * {server}/apps/{appId}/users/{id}/password.
     */
    private static String usersUrl(String... parts) {
        return ValidationUtils.joinPath(KiiApp.getServerUrl(), "apps", KiiApp.getAppId(), "users",
                parts);
    }

    /**
     * A JSON object from key/value pairs; a null value leaves its key out.
     */
    private static JSONObject body(String... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Keys and values alternate, so pairs holds an even count.
            for (int i = 0; i < pairs.length; i += 2) {
                json.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Unexpected error!", e);
        }
        return json;
    }

    /**
     * Adds the app headers, the bearer token unless one is set already, and the JSON body if any.
     */
    private static HttpResult send(HttpUriRequest request, JSONObject body) throws IOException,
            HttpErrorException {
        // An Authorization header the caller set takes precedence, as in logInWithToken.
        if (!request.containsHeader("Authorization")) {
            KiiHttpClient.addAuthHeader(request);
        }
        request.setHeader("X-Kii-AppID", KiiApp.getAppId());
        request.setHeader("X-Kii-AppKey", KiiApp.getAppKey());
        // A body is given only with POST or PUT here; any other request type fails this cast.
        if (body != null) {
            StringEntity se = new StringEntity(body.toString(), "UTF8");
            se.setContentType("application/json");
            ((HttpEntityEnclosingRequestBase) request).setEntity(se);
        }
        return KiiHttpClient.execute(request);
    }

    private static JSONObject parse(HttpResult result) {
        try {
            // Every reply body is read as one JSON object, so an empty or non-JSON body becomes
            // ServiceRuntimeException.
            return new JSONObject(result.body);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }
}
