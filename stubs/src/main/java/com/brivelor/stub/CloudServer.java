// Stand-in for the Brivelor cloud backend the SDK in com.brivelor.cloud talks to (users and bearer
// tokens, app/user/group buckets of JSON objects, queries, ACL, groups, file sync with trash and
// published bodies, analytics events), and for the two REST endpoints the app posts to: the JPush
// push API (POST /v3/push) and the Postmark e-mail API (POST /email). Plain http on 127.0.0.1, all
// data in memory.
package com.brivelor.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final int PAGE_SIZE = 200;
    private static final List<String> SYSTEM_FIELDS = Arrays.asList("_id", "_created", "_modified",
            "_version", "_owner", "_calculated");

    private final String appId;
    private final String appKey;
    private final HttpServer server;
    private final ExecutorService executor;

    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> phoneCodes = new HashMap<String, String>();
    private final Map<String, JSONObject> groups = new LinkedHashMap<String, JSONObject>();
    /** "buckets/b", "users/{id}/buckets/b" or "groups/{id}/buckets/b" -> objects by id. */
    private final Map<String, Map<String, JSONObject>> buckets = new HashMap<String, Map<String, JSONObject>>();
    /** resource path -> "ACTION subject" entries. */
    private final Map<String, Set<String>> acls = new HashMap<String, Set<String>>();
    private final Map<String, byte[]> bodies = new HashMap<String, byte[]>();
    private final Map<String, String> bodyTypes = new HashMap<String, String>();
    /** token -> {object path, expiresAt (0 = never)}. */
    private final Map<String, String[]> publications = new HashMap<String, String[]>();
    private final List<JSONObject> pushes = new CopyOnWriteArrayList<JSONObject>();
    private final List<JSONObject> mails = new CopyOnWriteArrayList<JSONObject>();
    private final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();
    private final Random random = new Random();
    private long lastTime;

    public CloudServer(String appId, String appKey, int port) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /** The pending phone verification code of a user (what the SMS would carry). */
    public synchronized String phoneCode(String userId) {
        // No SMS is ever sent here, unlike the real service, which texts the code to the phone:
        // newPhoneCode only stores it in phoneCodes, so a test reads it through this method and
        // posts it to phone-number/verify, which then removes it.
        return phoneCodes.get(userId);
    }

    /**
     * Pushes are only recorded in this list, in arrival order, where JPush would deliver them to
     * devices; each entry is the request's JSON body as posted, and nothing here ever removes one.
     */
    public List<JSONObject> pushes() {
        return pushes;
    }

    /**
     * Mails are only recorded in this list, never sent as Postmark sends them; each entry is the
     * request's JSON body as posted.
     */
    public List<JSONObject> mails() {
        return mails;
    }

    /**
     * Analytics events are only kept as posted, in arrival order; unlike an analytics service,
     * nothing here aggregates or reports on them.
     */
    public List<JSONObject> events() {
        return events;
    }

    // ---- plumbing ----

    private static final class Reply {
        final int status;
        final String type;
        final byte[] data;
        String etag;

        Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    private static final class ApiError extends RuntimeException {
        final Reply reply;

        ApiError(int status, String code, String description) {
            this(status, JSON, code, description, null);
        }

        ApiError(int status, String type, String code, String description, JSONObject extra) {
            super(description);
            JSONObject body = extra == null ? new JSONObject() : extra;
            try {
                body.put("errorCode", code);
                body.put("error_description", description);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            reply = new Reply(status, type, body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request as the handlers need it. */
    private static final class Req {
        String method;
        String caller;
        Headers headers;
        byte[] body;
        Map<String, String> query = new HashMap<String, String>();

        JSONObject json() throws JSONException {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? new JSONObject() : new JSONObject(s);
        }

        boolean is(String m) {
            return method.equals(m);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req();
            req.method = ex.getRequestMethod();
            req.headers = ex.getRequestHeaders();
            req.body = readAll(ex.getRequestBody());
            String q = ex.getRequestURI().getQuery();
            for (String pair : q == null ? new String[0] : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    req.query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            synchronized (this) {
                reply = route(req, segments(ex.getRequestURI().getPath()));
            }
        } catch (ApiError e) {
            reply = e.reply;
        } catch (JSONException e) {
            reply = new ApiError(400, "INVALID_JSON", e.getMessage()).reply;
        } catch (Exception e) {
            reply = new ApiError(500, "INTERNAL_SERVER_ERROR", String.valueOf(e)).reply;
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.etag != null) {
            ex.getResponseHeaders().set("ETag", reply.etag);
        }
        ex.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
        if (reply.data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(reply.data);
            out.close();
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static List<String> segments(String path) {
        List<String> out = new ArrayList<String>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    private static ApiError notFound(String code, String description) {
        return new ApiError(404, code, description);
    }

    private static ApiError badInput(String description) {
        return new ApiError(400, "INVALID_INPUT_DATA", description);
    }

    private static ApiError denied(String caller) {
        return caller == null ? new ApiError(401, "LOGIN_REQUIRED", "Log in first")
                : new ApiError(403, "ACCESS_DENIED", "The user may not do this");
    }

    /** A strictly rising millisecond clock, so creation order is also time order. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static String join(List<String> parts) {
        return String.join("/", parts);
    }

    // ---- routing ----

    private Reply route(Req req, List<String> s) throws Exception {
        if (s.size() == 2 && s.get(0).equals("v3") && s.get(1).equals("push") && req.is("POST")) {
            return push(req);
        }
        if (s.size() == 1 && s.get(0).equals("email") && req.is("POST")) {
            return mail(req);
        }
        if (s.isEmpty() || !s.get(0).equals("api")) {
            throw notFound("NOT_FOUND", "No such path");
        }
        s = s.subList(1, s.size());
        if (s.size() == 2 && s.get(0).equals("publish") && req.is("GET")) {
            return published(s.get(1));
        }
        if (!appId.equals(req.headers.getFirst("X-Kii-AppID"))) {
            throw notFound("APP_NOT_FOUND", "Unknown app id");
        }
        if (!appKey.equals(req.headers.getFirst("X-Kii-AppKey"))) {
            throw new ApiError(401, "INVALID_APP_KEY", "Wrong app key");
        }
        if (s.size() == 2 && s.get(0).equals("oauth2") && s.get(1).equals("token") && req.is("POST")) {
            return login(req.json());
        }
        if (s.size() < 3 || !s.get(0).equals("apps")) {
            throw notFound("NOT_FOUND", "No such path");
        }
        if (!appId.equals(s.get(1))) {
            throw notFound("APP_NOT_FOUND", "Unknown app id");
        }
        req.caller = caller(req.headers.getFirst("Authorization"));
        List<String> r = s.subList(2, s.size());
        int acl = r.lastIndexOf("acl");
        if (acl > 0 && acl == r.size() - 3) {
            return acl(req, r.subList(0, acl), r.get(acl + 1), r.get(acl + 2));
        }
        switch (r.get(0)) {
        case "users":
            return users(req, r);
        case "groups":
            return groups(req, r);
        case "buckets":
            return bucket(req, "", r.subList(1, r.size()));
        case "events":
            if (r.size() == 1 && req.is("POST")) {
                return events(req);
            }
            break;
        default:
            break;
        }
        throw notFound("NOT_FOUND", "No such path");
    }

    private String caller(String authorization) {
        if (authorization == null) {
            return null;
        }
        String userId = authorization.startsWith("Bearer ")
                ? tokens.get(authorization.substring(7).trim()) : null;
        if (userId == null) {
            throw new ApiError(401, "INVALID_TOKEN", "The access token is not valid");
        }
        return userId;
    }

    // ---- users ----

    private Reply login(JSONObject body) throws JSONException {
        String id = body.optString("username");
        String country = body.optString("country", null);
        for (JSONObject u : users.values()) {
            String uid = u.getString("userID");
            boolean match = country != null
                    ? id.equals(u.optString("phoneNumber")) && country.equals(u.optString("country"))
                    : id.equals(u.optString("loginName")) || id.equals(u.optString("emailAddress"))
                            || id.equals(u.optString("phoneNumber"));
            if (match && body.optString("password").equals(passwords.get(uid))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, uid);
                return json(200, obj("id", uid, "access_token", token));
            }
        }
        throw new ApiError(400, "invalid_grant",
                "The user was not found or a wrong password was given");
    }

    /** A user by id, "me", LOGIN_NAME:, EMAIL:, PHONE:, or by bare user name (file paths). */
    private String userId(String ref, String caller) throws JSONException {
        if (ref.equals("me")) {
            if (caller == null) {
                throw new ApiError(401, "LOGIN_REQUIRED", "No access token given");
            }
            return caller;
        }
        if (users.containsKey(ref)) {
            return ref;
        }
        String field = "loginName";
        String value = ref;
        String[][] prefixes = {{"LOGIN_NAME:", "loginName"}, {"EMAIL:", "emailAddress"},
                {"PHONE:", "phoneNumber"}};
        for (String[] p : prefixes) {
            if (ref.startsWith(p[0])) {
                field = p[1];
                value = ref.substring(p[0].length());
            }
        }
        for (JSONObject u : users.values()) {
            if (value.equals(u.optString(field, null))) {
                return u.getString("userID");
            }
        }
        throw notFound("USER_NOT_FOUND", field.equals("emailAddress")
                ? "No user with this e-mail address" : "No such user");
    }

    private void checkUnique(String uid, JSONObject changes) {
        for (String field : new String[] {"loginName", "emailAddress", "phoneNumber"}) {
            String value = changes.optString(field, null);
            for (JSONObject u : users.values()) {
                if (value != null && value.equals(u.optString(field, null))
                        && !u.optString("userID").equals(uid)) {
                    throw new ApiError(409, "USER_ALREADY_EXISTS", field + " is taken: " + value);
                }
            }
        }
    }

    private String newPhoneCode(String uid) {
        String code = String.format("%06d", random.nextInt(1000000));
        phoneCodes.put(uid, code);
        return code;
    }

    private Reply register(JSONObject body) throws JSONException {
        if (!body.has("loginName") && !body.has("emailAddress") && !body.has("phoneNumber")) {
            throw badInput("A user needs a login name, an e-mail address or a phone number");
        }
        String password = body.optString("password", null);
        checkUnique(null, body);
        String uid = UUID.randomUUID().toString().replace("-", "");
        JSONObject user = new JSONObject(body.toString());
        user.remove("password");
        user.put("userID", uid);
        if (user.has("phoneNumber")) {
            user.put("phoneNumberVerified", false);
            newPhoneCode(uid);
        }
        if (user.has("emailAddress")) {
            // No verification mail is sent, and no route here ever sets emailAddressVerified to
            // true, so an e-mail address stays unverified, where the real service mails a link
            // that verifies it.
            user.put("emailAddressVerified", false);
        }
        users.put(uid, user);
        passwords.put(uid, password);
        return json(201, user);
    }

    private void requireSelf(Req req, String uid) {
        if (!uid.equals(req.caller)) {
            throw denied(req.caller);
        }
    }

    private Reply users(Req req, List<String> r) throws Exception {
        if (r.size() == 1 && req.is("POST")) {
            return register(req.json());
        }
        if (r.size() < 2) {
            throw notFound("NOT_FOUND", "No such path");
        }
        String uid = userId(r.get(1), req.caller);
        JSONObject user = users.get(uid);
        if (r.size() > 2 && r.get(2).equals("buckets")) {
            return bucket(req, "users/" + uid, r.subList(3, r.size()));
        }
        String what = req.method + " " + join(r.subList(2, r.size()));
        if (what.equals("GET ")) {
            return json(200, user);
        }
        // A reset request answers 200 but sends nothing and changes no password, where the real
        // service mails the user a reset link; it needs no login, since it is matched before
        // requireSelf.
        if (what.equals("POST password/request-reset")) {
            return json(200, new JSONObject());
        }
        requireSelf(req, uid);
        JSONObject body = req.json();
        switch (what) {
        case "POST ": {
            body.remove("userID");
            body.remove("password");
            checkUnique(uid, body);
            for (String k : keys(body)) {
                user.put(k, body.get(k));
            }
            return json(200, obj("modifiedAt", now()));
        }
        case "DELETE ":
            users.remove(uid);
            passwords.remove(uid);
            phoneCodes.remove(uid);
            tokens.values().removeIf(uid::equals);
            return json(200, new JSONObject());
        case "PUT password":
            if (!body.optString("oldPassword").equals(passwords.get(uid))) {
                throw new ApiError(400, "WRONG_PASSWORD", "The old password is wrong");
            }
            passwords.put(uid, body.getString("newPassword"));
            return json(200, new JSONObject());
        case "PUT phone-number":
        case "PUT email-address": {
            boolean phone = what.endsWith("phone-number");
            String field = phone ? "phoneNumber" : "emailAddress";
            String value = body.optString(field, "");
            if (value.isEmpty()) {
                throw badInput(field + " is missing");
            }
            checkUnique(uid, obj(field, value));
            user.put(field, value);
            user.put(field + "Verified", false);
            if (phone) {
                newPhoneCode(uid);
            }
            return json(200, new JSONObject());
        }
        case "POST phone-number/verify":
            if (phoneCodes.get(uid) == null
                    || !phoneCodes.get(uid).equals(body.optString("verificationCode"))) {
                throw badInput("Wrong verification code");
            }
            phoneCodes.remove(uid);
            user.put("phoneNumberVerified", true);
            return json(200, new JSONObject());
        case "POST phone-number/resend-verification":
        // Resending sends neither an SMS nor an e-mail: for a phone number it only makes sure a
        // code is pending in phoneCodes, keeping any existing one, and for an e-mail address
        // nothing happens beyond the checks.
        case "POST email-address/resend-verification": {
            String field = what.contains("phone") ? "phoneNumber" : "emailAddress";
            if (!user.has(field) || user.optBoolean(field + "Verified")) {
                throw new ApiError(400, "INVALID_ACCOUNT_STATUS", field + " has nothing to verify");
            }
            if (field.equals("phoneNumber") && !phoneCodes.containsKey(uid)) {
                newPhoneCode(uid);
            }
            return json(200, new JSONObject());
        }
        default:
            throw notFound("NOT_FOUND", "No such path");
        }
    }

    private static List<String> keys(JSONObject o) throws JSONException {
        List<String> out = new ArrayList<String>();
        JSONArray names = o.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            out.add(names.getString(i));
        }
        return out;
    }

    // ---- groups ----

    private JSONObject group(String gid) {
        JSONObject g = groups.get(gid);
        if (g == null) {
            throw notFound("GROUP_NOT_FOUND", "No such group");
        }
        return g;
    }

    private static boolean isMember(JSONObject group, String uid) {
        JSONArray members = group.optJSONArray("members");
        for (int i = 0; uid != null && i < members.length(); i++) {
            if (uid.equals(members.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private Reply groups(Req req, List<String> r) throws Exception {
        if (r.size() == 1 && req.is("POST")) {
            if (req.caller == null) {
                throw denied(null);
            }
            JSONObject body = req.json();
            if (body.optString("name").isEmpty()) {
                throw badInput("A group needs a name");
            }
            JSONArray members = new JSONArray().put(req.caller);
            JSONArray given = body.optJSONArray("members");
            for (int i = 0; given != null && i < given.length(); i++) {
                String uid = userId(given.getString(i), req.caller);
                if (!uid.equals(req.caller)) {
                    members.put(uid);
                }
            }
            String gid = UUID.randomUUID().toString().replace("-", "");
            groups.put(gid, obj("groupID", gid, "name", body.getString("name"), "owner", req.caller,
                    "members", members));
            return json(201, obj("groupID", gid));
        }
        if (r.size() == 1 && req.is("GET")) {
            JSONArray list = new JSONArray();
            String member = req.query.get("is_member");
            for (JSONObject g : groups.values()) {
                if (member == null || isMember(g, member)) {
                    list.put(obj("groupID", g.get("groupID"), "name", g.get("name"), "owner",
                            g.get("owner")));
                }
            }
            return json(200, obj("groups", list));
        }
        if (r.size() < 2) {
            throw notFound("NOT_FOUND", "No such path");
        }
        JSONObject g = group(r.get(1));
        if (r.size() > 2 && r.get(2).equals("buckets")) {
            return bucket(req, "groups/" + r.get(1), r.subList(3, r.size()));
        }
        if (r.size() == 4 && r.get(2).equals("members")) {
            if (!g.getString("owner").equals(req.caller)) {
                throw denied(req.caller);
            }
            String uid = userId(r.get(3), req.caller);
            JSONArray members = g.getJSONArray("members");
            if (req.is("PUT")) {
                if (!isMember(g, uid)) {
                    members.put(uid);
                }
                return json(200, new JSONObject());
            }
            if (req.is("DELETE")) {
                for (int i = 0; i < members.length(); i++) {
                    if (uid.equals(members.getString(i))) {
                        members.remove(i);
                        return json(200, new JSONObject());
                    }
                }
                throw notFound("USER_NOT_FOUND", "The user is not a member");
            }
        }
        throw notFound("NOT_FOUND", "No such path");
    }

    // ---- access ----

    /** The owner of a user scope, or a member of a group scope; anyone in the app scope. */
    private boolean inScope(String scope, String caller) {
        if (scope.isEmpty()) {
            return true;
        }
        if (scope.startsWith("users/")) {
            return scope.equals("users/" + caller);
        }
        JSONObject g = groups.get(scope.substring("groups/".length()));
        return g != null && isMember(g, caller);
    }

    private boolean granted(String path, String action, String caller) {
        Set<String> set = acls.get(path);
        if (set == null) {
            return false;
        }
        if (set.contains(action + " UserID:ANONYMOUS_USER")) {
            return true;
        }
        if (caller == null) {
            return false;
        }
        if (set.contains(action + " UserID:ANY_AUTHENTICATED_USER")
                || set.contains(action + " UserID:" + caller)) {
            return true;
        }
        for (JSONObject g : groups.values()) {
            if (isMember(g, caller) && set.contains(action + " GroupID:" + g.optString("groupID"))) {
                return true;
            }
        }
        return false;
    }

    private boolean canAccess(String scope, String path, String caller, boolean write) {
        return inScope(scope, caller) || granted(path, "WRITE_EXISTING_OBJECT", caller)
                || (!write && granted(path, "READ_EXISTING_OBJECT", caller));
    }

    private Reply acl(Req req, List<String> resource, String action, String subject)
            throws Exception {
        List<String> res = new ArrayList<String>(resource);
        String scope = "";
        if (res.size() >= 2 && res.get(0).equals("users")) {
            res.set(1, userId(res.get(1), req.caller));
            scope = "users/" + res.get(1);
        } else if (res.size() >= 2 && res.get(0).equals("groups")) {
            group(res.get(1));
            scope = "groups/" + res.get(1);
        }
        List<String> rest = res.subList(scope.isEmpty() ? 0 : 2, res.size());
        String path = join(res);
        // Grants can only be set on objects, so a bucket or another resource answers 404 here,
        // although the real backend also keeps grants on buckets.
        if (rest.size() != 4 || !rest.get(0).equals("buckets") || !rest.get(2).equals("objects")) {
            throw notFound("NOT_FOUND", "Grants are kept for objects only");
        }
        Map<String, JSONObject> bucket = buckets.get(join(res.subList(0, res.size() - 2)));
        if (bucket == null || !bucket.containsKey(rest.get(3))) {
            throw notFound("OBJECT_NOT_FOUND", "No such object");
        }
        if (!canAccess(scope, path, req.caller, true)) {
            throw denied(req.caller);
        }
        if (!action.equals("READ_EXISTING_OBJECT") && !action.equals("WRITE_EXISTING_OBJECT")) {
            throw badInput("Action " + action + " does not apply here");
        }
        if (subject.startsWith("UserID:")) {
            String uid = subject.substring(7);
            if (!uid.equals("ANY_AUTHENTICATED_USER") && !uid.equals("ANONYMOUS_USER")
                    && !users.containsKey(uid)) {
                throw notFound("USER_NOT_FOUND", "No such user");
            }
        } else if (subject.startsWith("GroupID:")) {
            group(subject.substring(8));
        } else {
            throw badInput("Unknown subject " + subject);
        }
        Set<String> set = acls.get(path);
        if (set == null) {
            acls.put(path, set = new HashSet<String>());
        }
        String entry = action + " " + subject;
        if (req.is("PUT")) {
            if (!set.add(entry)) {
                throw new ApiError(409, "ACL_ALREADY_EXISTS", "Already granted");
            }
        } else if (req.is("DELETE")) {
            if (!set.remove(entry)) {
                throw notFound("ACL_NOT_FOUND", "No such grant");
            }
        } else {
            throw notFound("NOT_FOUND", "No such path");
        }
        return json(200, new JSONObject());
    }

    // ---- buckets, objects, files ----

    private static boolean isSync(String bucket) {
        return bucket.startsWith("sync:");
    }

    private static boolean isTrash(String bucket) {
        return bucket.startsWith("sync.trash:") || bucket.startsWith("sync_trash:");
    }

    private Map<String, JSONObject> objects(String bucketPath) {
        Map<String, JSONObject> m = buckets.get(bucketPath);
        if (m == null) {
            buckets.put(bucketPath, m = new LinkedHashMap<String, JSONObject>());
        }
        return m;
    }

    /** The incoming fields without the ones the server keeps itself. */
    private static JSONObject fields(Req req, String bucket) throws JSONException {
        JSONObject body = req.json();
        for (String k : SYSTEM_FIELDS) {
            body.remove(k);
        }
        if (isSync(bucket) || isTrash(bucket)) {
            body.remove("created");
            body.remove("modified");
        }
        return body;
    }

    private long touch(JSONObject o) throws JSONException {
        long t = now();
        o.put("_modified", t);
        o.put("_version", String.valueOf(Long.parseLong(o.getString("_version")) + 1));
        return t;
    }

    private Reply withEtag(Reply reply, JSONObject o) throws JSONException {
        reply.etag = o.getString("_version");
        return reply;
    }

    private Reply bucket(Req req, String scope, List<String> r) throws Exception {
        if (scope.startsWith("groups/")) {
            group(scope.substring(7));
        }
        if (r.isEmpty()) {
            throw notFound("NOT_FOUND", "No such path");
        }
        String name = r.get(0);
        String bucketPath = (scope.isEmpty() ? "" : scope + "/") + "buckets/" + name;
        Map<String, JSONObject> bucket = objects(bucketPath);
        if (r.size() == 2 && r.get(1).equals("query") && req.is("POST")) {
            return query(req, scope, bucketPath, bucket);
        }
        if (r.size() < 2 || !r.get(1).equals("objects")) {
            throw notFound("NOT_FOUND", "No such path");
        }
        if (r.size() == 2 && req.is("POST")) {
            if (!inScope(scope, req.caller)) {
                throw denied(req.caller);
            }
            return create(req, name, bucket, UUID.randomUUID().toString().replace("-", ""));
        }
        if (r.size() < 3) {
            throw notFound("NOT_FOUND", "No such path");
        }
        String id = r.get(2);
        String path = bucketPath + "/objects/" + id;
        JSONObject o = bucket.get(id);
        if (o == null && !(r.size() == 3 && req.is("PUT") && !isTrash(name))) {
            throw notFound("OBJECT_NOT_FOUND", "No such object");
        }
        boolean write = !req.is("GET") && !(r.size() == 5 && r.get(4).equals("publish"));
        if (o != null && !canAccess(scope, path, req.caller, write)) {
            throw denied(req.caller);
        }
        String what = req.method + " " + join(r.subList(3, r.size()));
        switch (what) {
        case "GET ": {
            JSONObject out = new JSONObject(o.toString());
            if (isSync(name) || isTrash(name)) {
                out.put("created", o.get("_created"));
                out.put("modified", o.get("_modified"));
            }
            return withEtag(json(200, out), o);
        }
        case "POST ":
            if (!"PATCH".equalsIgnoreCase(req.headers.getFirst("X-HTTP-Method-Override"))) {
                throw new ApiError(405, "METHOD_NOT_ALLOWED", "POST on an object needs PATCH");
            }
            checkVersion(req, o);
            JSONObject changes = fields(req, name);
            for (String k : keys(changes)) {
                o.put(k, changes.get(k));
            }
            touch(o);
            return withEtag(json(200, obj("_created", o.get("_created"), "_modified",
                    o.get("_modified"))), o);
        case "PUT ":
            if (isTrash(name)) {
                if (req.json().optBoolean("trashed", true)) {
                    throw badInput("A trashed file can only be restored");
                }
                String to = "sync:" + name.substring(name.indexOf(':') + 1);
                move(bucketPath, (scope.isEmpty() ? "" : scope + "/") + "buckets/" + to, id);
                return withEtag(json(200, obj("modifiedAt", touch(o))), o);
            }
            if (o == null) {
                if (!inScope(scope, req.caller)) {
                    throw denied(req.caller);
                }
                return create(req, name, bucket, id);
            }
            checkVersion(req, o);
            JSONObject replaced = fields(req, name);
            for (String k : SYSTEM_FIELDS) {
                if (o.has(k)) {
                    replaced.put(k, o.get(k));
                }
            }
            bucket.put(id, replaced);
            long t = touch(replaced);
            return withEtag(json(200, obj("createdAt", replaced.get("_created"), "modifiedAt", t)),
                    replaced);
        case "DELETE ":
            if (isSync(name)) {
                move(bucketPath, (scope.isEmpty() ? "" : scope + "/") + "buckets/sync.trash:"
                        + name.substring(5), id);
            } else {
                bucket.remove(id);
                acls.remove(path);
                bodies.remove(path);
                bodyTypes.remove(path);
            }
            return json(200, new JSONObject());
        case "PUT body":
            bodies.put(path, req.body);
            String type = req.headers.getFirst("Content-Type");
            bodyTypes.put(path, type == null ? "application/octet-stream" : type);
            return withEtag(json(200, obj("modifiedAt", touch(o))), o);
        case "GET body":
            if (!bodies.containsKey(path)) {
                throw notFound("OBJECT_BODY_NOT_FOUND", "The object has no body");
            }
            return new Reply(200, bodyTypes.get(path), bodies.get(path));
        case "POST body/publish": {
            if (!bodies.containsKey(path)) {
                throw notFound("OBJECT_BODY_NOT_FOUND", "The object has no body");
            }
            long expiresAt = req.json().optLong("expiresAt", 0);
            if (expiresAt != 0 && expiresAt <= System.currentTimeMillis()) {
                throw badInput("expiresAt is in the past");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            publications.put(token, new String[] {path, String.valueOf(expiresAt)});
            return json(200, obj("url", url() + "/publish/" + token, "expiresAt", expiresAt));
        }
        default:
            throw notFound("NOT_FOUND", "No such path");
        }
    }

    private Reply create(Req req, String name, Map<String, JSONObject> bucket, String id)
            throws JSONException {
        JSONObject o = fields(req, name);
        long t = now();
        o.put("_id", id);
        o.put("_created", t);
        o.put("_modified", t);
        o.put("_version", "1");
        if (req.caller != null) {
            o.put("_owner", req.caller);
        }
        bucket.put(id, o);
        return withEtag(json(201, obj("objectID", id, "createdAt", t, "modifiedAt", t)), o);
    }

    private static void checkVersion(Req req, JSONObject o) throws JSONException {
        String ifMatch = req.headers.getFirst("If-Match");
        if (ifMatch != null && !ifMatch.replace("\"", "").equals(o.getString("_version"))) {
            throw new ApiError(409, "OBJECT_VERSION_IS_STALE", "The object was changed meanwhile");
        }
    }

    /** Moves an object with its grants and body to another bucket (file trash and restore). */
    private void move(String fromBucket, String toBucket, String id) {
        objects(toBucket).put(id, buckets.get(fromBucket).remove(id));
        String from = fromBucket + "/objects/" + id;
        String to = toBucket + "/objects/" + id;
        if (acls.containsKey(from)) {
            acls.put(to, acls.remove(from));
        }
        if (bodies.containsKey(from)) {
            bodies.put(to, bodies.remove(from));
            bodyTypes.put(to, bodyTypes.remove(from));
        }
    }

    private Reply query(Req req, String scope, String bucketPath, Map<String, JSONObject> bucket)
            throws JSONException {
        JSONObject body = req.json();
        JSONObject bucketQuery = body.optJSONObject("bucketQuery");
        if (bucketQuery == null || bucketQuery.optJSONObject("clause") == null) {
            throw new ApiError(400, "QUERY_NOT_SUPPORTED", "bucketQuery.clause is missing");
        }
        List<JSONObject> visible = new ArrayList<JSONObject>();
        for (JSONObject o : bucket.values()) {
            if (canAccess(scope, bucketPath + "/objects/" + o.getString("_id"), req.caller,
                    false)) {
                visible.add(o);
            }
        }
        List<JSONObject> found;
        try {
            found = QueryEngine.select(visible, bucketQuery.getJSONObject("clause"));
        } catch (IllegalArgumentException | JSONException e) {
            throw new ApiError(400, "QUERY_NOT_SUPPORTED", e.getMessage());
        }
        QueryEngine.sort(found, bucketQuery.optString("orderBy", null),
                bucketQuery.optBoolean("descending"));
        int from = 0;
        try {
            from = Integer.parseInt(body.optString("paginationKey", "0"));
        } catch (NumberFormatException e) {
            throw badInput("Bad paginationKey");
        }
        int limit = Math.min(body.optInt("bestEffortLimit", PAGE_SIZE), PAGE_SIZE);
        if (limit < 1) {
            throw badInput("bestEffortLimit must be at least 1");
        }
        int to = Math.min(found.size(), from + limit);
        JSONObject out = obj("results", new JSONArray(found.subList(Math.min(from, to), to)));
        if (to < found.size()) {
            out.put("nextPaginationKey", String.valueOf(to));
        }
        return json(200, out);
    }

    private Reply published(String token) {
        String[] p = publications.get(token);
        if (p == null || (!p[1].equals("0") && Long.parseLong(p[1]) <= System.currentTimeMillis())
                || !bodies.containsKey(p[0])) {
            throw notFound("PUBLICATION_NOT_FOUND", "No such publication, or it expired");
        }
        return new Reply(200, bodyTypes.get(p[0]), bodies.get(p[0]));
    }

    // ---- analytics, push, mail ----

    private Reply events(Req req) throws JSONException {
        JSONArray list = new JSONArray(new String(req.body, StandardCharsets.UTF_8));
        JSONArray invalid = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.optJSONObject(i);
            if (e == null || e.optString("type").isEmpty()) {
                invalid.put(i);
            }
        }
        if (invalid.length() > 0) {
            throw new ApiError(400, "application/vnd.kii.EventValidationException+json",
                    "INVALID_INPUT_DATA", "Every event needs a type", obj("invalidEvents", invalid));
        }
        for (int i = 0; i < list.length(); i++) {
            events.add(list.getJSONObject(i));
        }
        return json(200, obj("accepted", list.length()));
    }

    private Reply push(Req req) throws JSONException {
        String auth = req.headers.getFirst("Authorization");
        String credentials = "";
        try {
            credentials = auth != null && auth.startsWith("Basic ") ? new String(
                    Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8) : "";
        } catch (IllegalArgumentException e) {
            credentials = "";
        }
        // Any Basic credentials with a non-empty part before the colon pass, for example the
        // base64 of "a:b", while JPush checks them against the app key and master secret and
        // answers error 1004 when they do not match.
        if (credentials.indexOf(':') < 1) {
            return json(401, obj("error", obj("code", 1004, "message", "Basic authentication failed")));
        }
        JSONObject body = req.json();
        if (body.optJSONObject("audience") == null
                || (!body.has("notification") && !body.has("message"))) {
            return json(400, obj("error", obj("code", 1003,
                    "message", "audience and notification or message are required")));
        }
        // Nothing is delivered: the body is only appended to pushes, and msg_id is the list's new
        // size, so the first push gets "1".
        pushes.add(body);
        return json(200, obj("sendno", "0", "msg_id", String.valueOf(pushes.size())));
    }

    private Reply mail(Req req) throws JSONException {
        String token = req.headers.getFirst("X-Postmark-Server-Token");
        // Any non-empty server token is accepted, where Postmark rejects a token it does not know
        // with error code 10.
        if (token == null || token.isEmpty()) {
            return json(401, obj("ErrorCode", 10, "Message", "No server token given"));
        }
        JSONObject body = req.json();
        if (body.optString("From").isEmpty() || body.optString("To").isEmpty()) {
            return json(422, obj("ErrorCode", 300, "Message", "From and To are required"));
        }
        // The mail is only appended to mails, never sent, and MessageID is the list's new size, so
        // the first mail gets "1".
        mails.add(body);
        return json(200, obj("ErrorCode", 0, "Message", "OK", "To", body.getString("To"),
                "MessageID", String.valueOf(mails.size())));
    }
}
