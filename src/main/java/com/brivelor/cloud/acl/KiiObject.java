/*
 * Represents a JSON record in a bucket whose scope is the app (null scope), a user or a group. The
 * scope decides every request URL through getScopePath. save() first makes sure the scope has an
 * ID, saving an unsaved group if needed, then either POSTs the whole JSON when the object has no
 * ID, or PATCHes only the fields in the modified set. refresh() GETs and replaces the local JSON,
 * and delete() removes the object on the server and then clears local identity. Each server call
 * stores the returned etag and the timestamps it reads from the response.
 */
package com.brivelor.cloud.acl;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import com.brivelor.cloud.b.error.BatchResultException;
import com.brivelor.cloud.b.error.ServiceRuntimeException;
import com.brivelor.cloud.b.httperror.HttpErrorException;
import com.brivelor.cloud.b.http.HttpResult;
import com.brivelor.cloud.b.http.KiiHttpClient;
import com.brivelor.cloud.image.AppLogger;
import com.brivelor.cloud.image.ValidationUtils;

/**
 * This class represents an object uploaded to the cloud that belongs to the app
 * or to a user or group within the app.
 * 
 */
public final class KiiObject extends JsonRecord {
    /**
     * -1 means the time is not known yet, for instance before the first create or refresh.
     */
    private long modifiedAt = -1;
    private long createdAt = -1;
    /**
     * Version tag from the last server response; a save with overwrite false needs it to send
     * If-Match.
     */
    private String etag = null;
    private boolean deleted = false;

    /**
     * Null means the object lives in an app-level bucket.
     */
    private Scope scope;
    /**
     * Bucket name; it is used as a path segment in every URL.
     */
    private String entityType;
    private String objectId;

    /**
     * Holds the key under which toJson writes the object URI; it is passed to the parent when an
     * object is built from server JSON.
     */
    private static HashSet RESERVED_KEYS;
    static {
        RESERVED_KEYS = new HashSet();
        RESERVED_KEYS.add("_kiireserved_uri");
    }

    /**
     * Fills in only the scope, bucket and ID from the URI; the content starts empty and has no
     * etag or timestamps until refresh() is called.
     */
    KiiObject(Uri uri) {
        super(null);
        if (uri == null) {
            throw new IllegalArgumentException("Input uri is null");
        }
        String scheme = uri.getScheme();
        List<String> pathSegments = uri.getPathSegments();
        if (!"kiicloud".equals(scheme)) {
            throw new IllegalArgumentException("Do not support this uri:" + uri);
        }
        String authority = uri.getAuthority();
        if ("buckets".equals(authority)) {
            // "kiicloud:/buckets/mybukcet/objects/myobjectid" should be
            // parsed like below.
            // authority => "buckets"
            // pathSegment => "mybukcet", "objects", "myobjectid"
            if (pathSegments.size() != 3) {
                throw new IllegalArgumentException("Do not support this uri:" + uri);
            }
            if (!"objects".equals(pathSegments.get(1))) {
                throw new IllegalArgumentException("Do not support this uri:" + uri);
            }
            // scope is nullable for Apps.
            this.scope = null;
            this.entityType = pathSegments.get(0);
            this.objectId = pathSegments.get(2);

        } else if ("users".equals(authority)) {
            // "kiicloud:/users/myuserid/buckets/mybukcet/objects/myobjectid"
            // should be parsed like below.
            // authority => "users"
            // pathSegment => "myuserid", "buckets", "mybukcet", "objects",
            // "myobjectid"
            if (pathSegments.size() != 5) {
                throw new IllegalArgumentException("Do not support this uri:" + uri);
            }
            if (!"buckets".equals(pathSegments.get(1))) {
                throw new IllegalArgumentException("Do not support this uri:" + uri);
            }
            if (!"objects".equals(pathSegments.get(3))) {
                throw new IllegalArgumentException("Do not support this uri:" + uri);
            }

            String scopeUri = ValidationUtils.joinPath("kiicloud://", "users",
                    pathSegments.get(0));
            // The user scope is rebuilt from a users URI made of the first path segment.
            this.scope = KiiUser.fromUri(Uri.parse(scopeUri));
            this.entityType = pathSegments.get(2);
            this.objectId = pathSegments.get(4);

        } else if ("groups".equals(authority)) {
            // "kiicloud:/groups/myGroupId/buckets/mybukcet/objects/myobjectid"
            // should be parsed like below.
            // authority => "groups"
            // pathSegment => "myGroupId", "buckets", "mybukcet", "objects",
            // "myobjectid"
            if (pathSegments.size() != 5) {
                throw new IllegalArgumentException("Do not support this uri:" + uri);
            }
            if (!"buckets".equals(pathSegments.get(1))) {
                throw new IllegalArgumentException("Do not support this uri:" + uri);
            }
            if (!"objects".equals(pathSegments.get(3))) {
                throw new IllegalArgumentException("Do not support this uri:" + uri);
            }

            String scopeUri = ValidationUtils.joinPath("kiicloud://", "groups",
                    pathSegments.get(0));
            // The group built here carries only its ID, with no name or members.
            this.scope = KiiGroup.fromUri(Uri.parse(scopeUri));
            this.entityType = pathSegments.get(2);
            this.objectId = pathSegments.get(4);
        } else {
            throw new IllegalArgumentException("Do not support this uri:" + uri);
        }
        json = new JSONObject();
    }

    /**
     * An object not yet on the server: it has no ID, so save() will create it. The scope is
     * checked later, by checkScope.
     */
    KiiObject(Scope scope, String entityType) {
        super(null);
        if (!ValidationUtils.isValidName(entityType)) {
            throw new IllegalArgumentException("Invalid format:" + entityType);
        }

        json = new JSONObject();
        this.entityType = entityType;
        this.scope = scope;
    }

    /**
     * Builds an object from a server record that must contain _id, _modified, _created and
     * _version; if any of them is missing, a RuntimeException is thrown. _version becomes the
     * etag.
     */
    KiiObject(Scope scope, String entityType, JSONObject json) {
        super(json, RESERVED_KEYS);
        if (!ValidationUtils.isValidName(entityType)) {
            throw new IllegalArgumentException("Invalid format:" + entityType);
        }

        this.entityType = entityType;
        this.scope = scope;
        try {
            this.objectId = json.getString("_id");
            this.modifiedAt = json.getLong("_modified");
            this.createdAt = json.getLong("_created");
            this.etag = json.getString("_version");
        } catch (JSONException e) {
            throw new RuntimeException("Unexpected error!", e);
        }
    }

    /**
     * Create a new KiiObject based on the given uri.
     * 
     * @param uri
     *            the identifier of the entity
     */
    public static KiiObject fromUri(Uri uri) {
        return new KiiObject(uri);
    }

    /**
     * Throws when the scope user has no ID, because the user path cannot be built without it.
     */
    private String userId(KiiUser owningUser) {
        String userId = owningUser.getUserId();
        if (userId == null) {
            throw new IllegalStateException("No login user");
        }
        return userId;
    }

    /**
     * Throws when the scope group has not been created yet.
     */
    private String groupId(KiiGroup owningGroup) {
        String groupId = owningGroup.getGroupId();
        if (groupId == null) {
            throw new IllegalStateException("Group ID is null");
        }
        return groupId;
    }

    /**
     * When patch is true, only the modified fields are sent as a PATCH. When it is false, the
     * whole json is sent as a PUT. The two paths read different timestamp fields from the
     * response.
     */
    private void save(boolean patch, boolean overwrite) throws IOException,
            HttpErrorException {
        // The same request is built for both modes; only the method and the body differ.
        ValidationUtils.checkClientReady(false);

        String objectId = getId();
        String urlstr = getBaseUrl();

        HttpUriRequest request;
        String body;

        if (patch) {
            // Partial update: only the modified fields, sent as PATCH
            HttpPost post = new HttpPost(ValidationUtils.joinPath(urlstr, objectId));
            // The request goes out as a POST, and this header asks the server to treat it as a
            // PATCH.
            post.setHeader("X-HTTP-Method-Override", "PATCH");
            request = post;
            body = modified.toString();
        } else {
            // Full replacement with PUT
            request = new HttpPut(ValidationUtils.joinPath(urlstr, objectId));
            body = json.toString();
        }

        KiiHttpClient.addAuthHeader(request);
        request.setHeader("X-Kii-AppID", KiiApp.getAppId());
        request.setHeader("X-Kii-AppKey", KiiApp.getAppKey());
        AppLogger.debug("KiiObject", "mEtag: " + etag);
        // With overwrite false the write is conditional: If-Match carries the last known etag, and
        // without one the call fails before any request is sent.
        if (overwrite == false) {
            if (etag == null) {
                throw new IllegalStateException(
                        "IllegalState, refresh the kiiobject before call this method");
            }
            request.setHeader("If-Match", etag);
        }
        AppLogger.debug("KiiObject", "request body: " + body);
        StringEntity se = new StringEntity(body, "UTF8");
        se.setContentType("application/json");
        ((HttpEntityEnclosingRequestBase) request).setEntity(se);

        HttpResult result = KiiHttpClient.execute(request);
        // The etag is stored before the body is parsed, so it is updated even when parsing fails.
        etag = result.etag;

        JSONObject response;
        try {
            response = new JSONObject(result.body);
            // The response may omit objectID; the current ID is kept in that case.
            String returnedId = response.optString("objectID", null);
            if (!TextUtils.isEmpty(returnedId)) {
                this.objectId = returnedId;
            }
            // A PATCH response carries _created and _modified, while a PUT response carries only
            // modifiedAt, so createdAt stays unchanged after a PUT.
            if (patch) {
                this.createdAt = response.getLong("_created");
                this.modifiedAt = response.getLong("_modified");
            } else {
                this.modifiedAt = response.getLong("modifiedAt");
            }
            // The modified set is reset only after a successful parse, so the next PATCH sends
            // only later changes; a parse failure leaves it intact.
            modified = new JSONObject();

        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    /**
     * An app scope needs nothing. An unsaved group is created first so its ID can go into the URL,
     * and the cause of a BatchResultException is passed to ValidationUtils.rethrowCause. A user
     * must already have an ID, and any other scope type is rejected.
     */
    private void checkScope() {
        if (scope == null) {
            return;
        }

        if (scope instanceof KiiGroup) {
            KiiGroup group = (KiiGroup) scope;
            if (group.getGroupId() == null) {
                try {
                    group.save();
                } catch (BatchResultException e) {
                    ValidationUtils.rethrowCause(e);
                }
            }

        } else if (scope instanceof KiiUser) {
            KiiUser user = (KiiUser) scope;
            if (TextUtils.isEmpty(user.getUserId())) {
                throw new RuntimeException("Scope of a user scope object can not be null");
            }

        } else {
            throw new RuntimeException("scope is other than user/group/application");
        }
    }

    /**
     * POSTs the whole JSON to the bucket URL. The response must contain objectID and createdAt,
     * and updatedAt is optional: for {"objectID":"o1","createdAt":1000}, the ID becomes "o1" and
     * both times become 1000.
     */
    private void create() throws IOException, HttpErrorException {
        ValidationUtils.checkClientReady(false);
        String urlstr = getBaseUrl();

        HttpPost createReq = new HttpPost(urlstr);
        KiiHttpClient.addAuthHeader(createReq);
        createReq.setHeader("X-Kii-AppID", KiiApp.getAppId());
        createReq.setHeader("X-Kii-AppKey", KiiApp.getAppKey());

        String body = json.toString();
        AppLogger.debug("KiiObject", "request body: " + body);
        StringEntity se = new StringEntity(body, "UTF8");
        se.setContentType("application/json");
        createReq.setEntity(se);

        HttpResult createResult = KiiHttpClient.execute(createReq);
        etag = createResult.etag;

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(createResult.body);
            this.objectId = jsonObject.getString("objectID");
            this.createdAt = jsonObject.getLong("createdAt");
            this.modifiedAt = jsonObject.optLong("updatedAt", -1);
            if (modifiedAt == -1) {
                this.modifiedAt = createdAt;
            }
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }

    }

    /**
     * Clears identity and content, so toUri() returns null and getId() is null afterwards.
     */
    private void reset() {
        this.json = new JSONObject();
        this.objectId = null;
        this.entityType = null;
        this.scope = null;
        this.createdAt = -1;
        this.modifiedAt = -1;
        this.etag = null;
    }

    /**
     * Server URL, then "apps", the app ID and the scope path.
     */
    private String getBaseUrl() {
        return ValidationUtils.joinPath(KiiApp.getServerUrl(), "apps", KiiApp.getAppId(),
                getScopePath());
    }

    /**
     * For example, a group with ID "g1" and bucket "notes" gives groups/g1/buckets/notes/objects.
     * A user or group without an ID throws here through userId or groupId.
     */
    private String getScopePath() {
        String scopePath;
        if (scope == null) {
            scopePath = ValidationUtils.joinPath("buckets", entityType, "objects");
        } else if (scope instanceof KiiGroup) {
            scopePath = ValidationUtils.joinPath("groups", groupId((KiiGroup) scope), "buckets",
                    entityType, "objects");
        } else if (scope instanceof KiiUser) {
            scopePath = ValidationUtils.joinPath("users", userId((KiiUser) scope), "buckets",
                    entityType, "objects");
        } else {
            throw new IllegalStateException("Unknown scope");
        }

        return scopePath;
    }

    /**
     * Put the given value under the given key.
     */
    public void put(String key, KiiValue value) {
        // Rejects null, then stores the value's JSON form through the parent's setJsonObject; the
        // override below is not run for this call.
        if (value == null) {
            throw new IllegalArgumentException("Specified value is null.");
        }
        super.setJsonObject(key, value.getJsonValue());
    }

    /**
     * Set the given JSONObject to this object.
     */
    @Override
    public void setJsonObject(String key, JSONObject value) {
        // The value goes into both json and modified, so the next PATCH sends it.
        checkKey(key);
        if (value == null) {
            throw new IllegalArgumentException("Value canot be null.");
        }

        try {
            json.put(key, value);
            modified.put(key, value);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }

    }

    /**
     * Set the given String to this object.
     */
    @Override
    public void setString(String key, String value) {
        super.setString(key, value);
    }

    /**
     * Save this object to the cloud.
     */
    public void save() throws IOException, HttpErrorException {
        // The scope is checked first because the URL needs its ID. An object with no ID is
        // created, and any other object is sent as a PATCH with overwrite true, so no If-Match
        // header goes out from this path.
        checkScope();
        if (TextUtils.isEmpty(this.getId())) {
            create();
        } else {
            save(true, true);
        }
    }

    /**
     * Delete the object from the cloud.
     */
    public void delete() throws IOException, HttpErrorException {
        // Requires a bucket and an ID. reset() and the deleted flag run only after the server call
        // returns, so a failed DELETE leaves the object unchanged.
        ValidationUtils.checkClientReady(false);
        if (TextUtils.isEmpty(getEntityType())) {
            throw new IllegalStateException("Missing entity type");
        }

        String objectId = getId();
        if (TextUtils.isEmpty(objectId)) {
            throw new IllegalStateException("Missing unique identifier");
        }

        String url = ValidationUtils.joinPath(getBaseUrl(), objectId);
        HttpUriRequest request = new HttpDelete(url);
        KiiHttpClient.addAuthHeader(request);
        request.setHeader("X-Kii-AppID", KiiApp.getAppId());
        request.setHeader("X-Kii-AppKey", KiiApp.getAppKey());

        KiiHttpClient.execute(request);
        reset();
        deleted = true;
    }

    boolean isDeleted() {
        return this.deleted;
    }

    /**
     * Update the local object to match the cloud copy.
     * 
     */
    public void refresh() throws IOException, HttpErrorException {
        // Replaces the local JSON with the full server body and does not touch the modified set.
        // _created is required; a missing _modified falls back to the creation time.
        ValidationUtils.checkClientReady(false);
        if (TextUtils.isEmpty(getEntityType())) {
            throw new IllegalStateException("Missing entity type");
        }

        String objectId = getId();
        if (TextUtils.isEmpty(objectId)) {
            throw new IllegalStateException("Missing unique identifier");
        }

        String url = ValidationUtils.joinPath(getBaseUrl(), objectId);
        HttpUriRequest request = new HttpGet(url);
        KiiHttpClient.addAuthHeader(request);
        request.setHeader("X-Kii-AppID", KiiApp.getAppId());
        request.setHeader("X-Kii-AppKey", KiiApp.getAppKey());

        HttpResult result = KiiHttpClient.execute(request);
        etag = result.etag;

        try {
            JSONObject obj = new JSONObject(result.body);
            this.json = obj;

            this.createdAt = obj.getLong("_created");
            this.modifiedAt = obj.optLong("_modified", -1);
            if (modifiedAt == -1) {
                this.modifiedAt = createdAt;
            }
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    protected String getId() {
        return objectId;
    }

    /**
     * Create a URI that can be used to reference this object, or null if the
     * object has no ID yet.
     */
    public Uri toUri() {
        // Returns null for an object without an ID. With an ID but no bucket it throws, and a
        // scope user or group without an ID throws through getScopePath.
        if (ValidationUtils.isEmpty(getId())) {
            return null;
        }
        if (ValidationUtils.isEmpty(getEntityType())) {
            throw new IllegalStateException("Missing entity type");
        }
        return Uri.parse(ValidationUtils.joinPath("kiicloud://", getScopePath(), objectId));
    }

    String getEntityType() {
        return entityType;
    }

    /**
     * Get the last modification time of the object on the cloud.
     * 
     * @return (object creation time if it has not been modified)
     */
    public long getModifiedAt() {
        return modifiedAt;
    }

    /**
     * Builds the KiiValue stored under the given key.
     */
    public KiiValue get(String key) {
        // An empty key is rejected, and a JSONException from KiiValue.fromJson is rethrown as
        // IllegalArgumentException.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key is empty or null");
        }
        JSONObject jsonObject = super.getJsonObject(key);
        KiiValue value;
        try {
            value = KiiValue.fromJson(jsonObject);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return value;
    }

    /**
     * Get the creation time of the object on the cloud.
     */
    public long getCreatedAt() {
        return createdAt;
    }

    public AclBatch builder() {
        return new AclBatch(this);
    }

    /**
     * Object URL, built from the base URL plus the ID; an object without an ID throws.
     */
    String getFullUrl() {
        String objectId = this.getId();
        if (TextUtils.isEmpty(objectId)) {
            throw new IllegalStateException("Missing unique identifier");
        }
        return ValidationUtils.joinPath(getBaseUrl(), objectId);

    }

    /**
     * Export this class to a JSONObject that represents this object.
     */
    public JSONObject toJson() {
        // Adds the timestamps, which can be -1 before the first server round trip, and stores the
        // URI under the reserved key, or JSON null when the object has no ID.
        JSONObject json = toJsonObject();
        try {
            json.put("_created", getCreatedAt());
            json.put("_modified", getModifiedAt());

            Uri uri = toUri();
            if (uri == null) {
                json.put("_kiireserved_uri", JSONObject.NULL);
            } else {
                json.put("_kiireserved_uri", uri);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Unexpected error.", e);
        }

        return json;
    }

    /**
     * Export this object to a JSON string.
     */
    @Override
    public String toString() {
        // Goes through toJson and therefore toUri, so it can throw for an object whose scope user
        // or group has no ID.
        return toJson().toString();
    }
}
