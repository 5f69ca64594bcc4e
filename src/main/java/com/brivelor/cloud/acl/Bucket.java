/*
 * Represents one named bucket that lives app-wide, under a user or under a group, and runs object
 * queries against it. The constructor rejects a bad name, so every instance has a valid name.
 * getBucketUrl derives the REST path from the scope, and query() posts the query JSON to that path
 * plus "query". query() then turns each returned JSON entry into a KiiObject bound to this bucket.
 * executeAsync hands the same work to a ServiceTask on the shared TaskExecutor and reports back
 * through the callback.
 */
package com.brivelor.cloud.acl;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.brivelor.cloud.b.callback.StreamCallback;
import com.brivelor.cloud.b.error.BatchResultException;
import com.brivelor.cloud.b.error.ServiceRuntimeException;
import com.brivelor.cloud.b.httperror.HttpErrorException;
import com.brivelor.cloud.b.http.HttpResult;
import com.brivelor.cloud.b.http.KiiHttpClient;
import com.brivelor.cloud.image.AppLogger;
import com.brivelor.cloud.image.ValidationUtils;
import com.brivelor.cloud.b.query.CloudQuery;
import com.brivelor.cloud.b.query.QueryResultPage;
import com.brivelor.cloud.task.ServiceTask;
import com.brivelor.cloud.task.TaskExecutor;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Bucket implements Marker {
    private Scope scope;
    private String bucketName;
    
    /* package */ Bucket(Scope scope, String bucketName) {
        // The check runs before any field is set, so a null, empty or badly formed name throws
        // IllegalArgumentException and no Bucket is created.
        if (!isValidName(bucketName)) {
            throw new IllegalArgumentException(
                    "Invalid bucketName : " + bucketName);
        }
        this.scope = scope;
        this.bucketName = bucketName;
    }

    private String requireUserId(KiiUser user) {
        // A user without an id cannot address its own bucket path, so the URL build fails with
        // IllegalStateException instead of producing a path with a null segment.
        String userId = user.getUserId();
        if (userId == null) {
            throw new IllegalStateException("No login user");
        }
        return userId;
    }

    private String resolveGroupId(KiiGroup group) {
        String groupId = group.getGroupId();
        // A group that has no id yet is saved first so that an id exists; this means building the
        // URL can cause a network save.
        if (groupId == null) {
            try {
                group.save();
            } catch (BatchResultException e) {
                // A BatchResultException from the save is handed to ValidationUtils.rethrowCause
                // rather than caught here.
                ValidationUtils.rethrowCause(e);
            }
            groupId = group.getGroupId();
        }
        return groupId;
    }

    /**
     * It checks bucketName is valid or not.
     */
    public static boolean isValidName(String bucketName) {
        // TextUtils.isEmpty covers both null and "", so ValidationUtils.isValidName only ever sees
        // a non-empty name.
        return !TextUtils.isEmpty(bucketName) && ValidationUtils.isValidName(bucketName);
    }

    /**
     * Get query url
     * 
     * @return Query URL
     */
    private String buildQueryUrl() {
        return ValidationUtils.joinPath(getBucketUrl(), "query");
    }

    /**
     * Query KiiObjects in this bucket.
     * 
     * @param query the query to search for. If it is null, all KiiObjects matching
     *            bucket are returned.
     * @return Returned request id
     */
    public int executeAsync(StreamCallback callback, CloudQuery query) {
        // The request id is returned right after the task is queued; the results reach the caller
        // only through the callback.
        ServiceTask task = new ServiceTask(this, callback, query);
        TaskExecutor.getInstance().execute(task);
        return task.getRequestId();
    }

    /**
     * Query KiiObjects in this bucket.
     * 
     * @param query the query to search for. If it is null, all KiiObjects matching
     *            bucket are returned.
     * @return QueryResultPage
     * @throws ServiceRuntimeException
     * @throws IOException
     */
    public QueryResultPage query(CloudQuery query)
            throws IOException, HttpErrorException {
        ValidationUtils.checkClientReady(false);
        // The URL is rebuilt on each call, so a group scope with no id is saved here, before the
        // request is sent.
        String url = buildQueryUrl();
        HttpPost hpost = new HttpPost(url);
        KiiHttpClient.addAuthHeader(hpost);
        hpost.setHeader("X-Kii-AppID", KiiApp.getAppId());
        hpost.setHeader("X-Kii-AppKey", KiiApp.getAppKey());
        try {
            // A null query is replaced by CloudQuery(null), so the request always carries a body
            // and the returned page refers to a real query object.
            if (query == null) {
                query = new CloudQuery(null);
            }
            AppLogger.debug("KiiBucket", "query: " + query.toString());
            StringEntity en = new StringEntity(query.toString(),
                    "UTF-8");
            en.setContentType("application/vnd.kii.QueryRequest+json");
            hpost.setEntity(en);
            HttpResult result = KiiHttpClient.execute(hpost);
            // A body without a "results" array throws JSONException; optString yields "" when
            // "nextPaginationKey" is absent.
            JSONObject jReturn = new JSONObject(result.body);
            JSONArray jArray = jReturn.getJSONArray("results");
            String paginationKey = jReturn.optString("nextPaginationKey");
            AppLogger.debug("KiiBucket", "nextPaginationKey: "
                    + paginationKey);
            AppLogger.debug("KiiBucket", "count of result: "
                    + jArray.length());
            List<KiiObject> objectList = new ArrayList<KiiObject>();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jobject = jArray.getJSONObject(i);
                // Each result is bound to this bucket's scope and name, so later calls on the
                // object use the same path.
                KiiObject object = new KiiObject(scope, bucketName, jobject);
                objectList.add(object);
            }
            return new QueryResultPage(query, objectList, paginationKey,
                    this, false);
        } catch (JSONException e) {
            // Only JSON errors are wrapped as the unchecked ServiceRuntimeException; IOException
            // and HttpErrorException from the HTTP call propagate unchanged.
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    /**
     * Create a new KiiObject instance in this bucket.
     * 
     * @return the newly created KiiObject.
     */
    public KiiObject newObject() {
        return new KiiObject(scope, bucketName);
    }

    /* package */ String getBucketUrl() {
        String url;
        // The scope picks the path, e.g. a user with id "u1" and bucket "notes" gives
        // joinPath(serverUrl, "apps", appId, "users", "u1", "buckets", "notes"); a null scope
        // drops the middle pair.
        if (scope == null) {
            url = ValidationUtils.joinPath(
                    KiiApp.getServerUrl(),
                    "apps", KiiApp.getAppId(),
                    "buckets", bucketName);
        } else if (scope instanceof KiiUser) {
            String userId = requireUserId((KiiUser)scope);
            url = ValidationUtils.joinPath(
                    KiiApp.getServerUrl(),
                    "apps", KiiApp.getAppId(),
                    "users", userId,
                    "buckets", bucketName);
        } else if (scope instanceof KiiGroup) {
            String groupId = resolveGroupId((KiiGroup) scope);
            url = ValidationUtils.joinPath(
                    KiiApp.getServerUrl(),
                    "apps", KiiApp.getAppId(),
                    "groups", groupId,
                    "buckets", bucketName);
        } else {
            // Any Scope implementation other than KiiUser or KiiGroup has no path form, so it
            // fails here.
            throw new IllegalStateException("Unknown scope");
        }
        return url;
    }

    /* package */ String getBucketName() {
        return bucketName;
    }
}
