/*
 * Holds a group locally together with users waiting to be added or removed, and syncs it to the
 * server through save(). When the group has no ID, save() creates it with one POST that carries
 * its name, the current user as owner, and the pending member IDs. Otherwise it sends one PUT per
 * pending member and then one DELETE per removed member. A member leaves its list only after its
 * own request succeeds, so a failure throws BatchResultException with copies of what is still
 * outstanding. fromUri and fromId build a group that holds only an ID, taken from a kiicloud
 * groups URI.
 */
package com.brivelor.cloud.acl;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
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
 * This represents a set of users.
 * 
 */
public final class KiiGroup implements Scope, Addressable {
    private boolean dirty = false;
    private String name;
    private String groupId;
    private String owner;
    /**
     * Users still to be sent to the server; the add loop deletes entries from this list while
     * iterating it, which works because a copy-on-write list iterates over a snapshot and does not
     * throw ConcurrentModificationException.
     */
    private List pendingMembers;
    /**
     * Users still to be removed on the server; like pendingMembers, it is copy-on-write, so the
     * remove loop can delete entries while iterating.
     */
    private List removedMembers;

    /**
     * Keeps only users whose ID is non-empty: given users with IDs "a" and "", only the first is
     * queued. A null list leaves both lists empty.
     */
    KiiGroup(String nameToSet, List membersToSet) {
        this.name = nameToSet;
        pendingMembers = new CopyOnWriteArrayList();
        removedMembers = new CopyOnWriteArrayList();
        if (membersToSet == null) {
            return;
        }
        for (KiiUser user : (List<KiiUser>) membersToSet) {
            if (TextUtils.isEmpty(user.getUserId()) == false) {
                pendingMembers.add(user);
            }
        }
    }

    public static KiiGroup fromUri(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("Input uri is null");
        }
        String scheme = uri.getScheme();
        List<String> pathSegments = uri.getPathSegments();
        if (!"kiicloud".equals(scheme)) {
            throw new IllegalArgumentException("Do not support this uri:" + uri);
        }
        String authority = uri.getAuthority();

        if (!"groups".equals(authority)) {
            throw new IllegalArgumentException("Do not support this uri:" + uri);
        }

        if (pathSegments.size() != 1) {
            throw new IllegalArgumentException("Do not support this uri:" + uri);
        }

        KiiGroup result = new KiiGroup(null, null);
        result.groupId = pathSegments.get(0);
        return result;
    }

    /**
     * Builds a groups URI with joinPath and parses it back, so the same checks as fromUri apply to
     * the ID.
     */
    static KiiGroup fromId(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            throw new IllegalArgumentException(
                    "Group doesn't exist in the cloud, missing unique identifier.");
        }
        String uriString = ValidationUtils.joinPath("kiicloud://", "groups", groupId);
        Uri uri = Uri.parse(uriString);
        return fromUri(uri);
    }

    private void create() throws BatchResultException {
        ValidationUtils.checkClientReady(true);
        // The owner is always the logged-in user at creation time, replacing any value given
        // through setOwner.
        owner = KiiApp.getCurrentUser().getUserId();
        String url = ValidationUtils.joinPath(KiiApp.getServerUrl(), "apps", KiiApp.getAppId(),
                "groups");

        HttpPost request = new HttpPost(url);
        KiiHttpClient.addAuthHeader(request);
        request.setHeader("accept", "application/vnd.kii.GroupCreationResponse+json");
        request.setHeader("X-Kii-AppID", KiiApp.getAppId());
        request.setHeader("X-Kii-AppKey", KiiApp.getAppKey());

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("name", name);
            jsonBody.put("owner", owner);
            // Only users with an ID are listed; see membersToJson.
            jsonBody.put("members", membersToJson());
        } catch (JSONException e) {
            throw new RuntimeException("unexpected error!", e);
        }
        AppLogger.debug("KiiGroup", "Create group JSON:" + jsonBody.toString());

        HttpResult result = null;
        try {
            StringEntity se = new StringEntity(jsonBody.toString(), "UTF8");
            se.setContentType("application/vnd.kii.GroupCreationRequest+json");
            request.setEntity(se);

            result = KiiHttpClient.execute(request);
            JSONObject response = new JSONObject(result.body);
            groupId = response.getString("groupID");
        } catch (JSONException e) {
            // A response that is not JSON or has no "groupID" field is reported with the raw body
            // as its message.
            throw new ServiceRuntimeException(result.body);
        } catch (IOException e) {
            // On a network or HTTP failure, every pending user is reported as not added, and no
            // removal list is passed.
            throw new BatchResultException(e.getMessage(), e, new ArrayList(pendingMembers), null);
        } catch (HttpErrorException e) {
            throw new BatchResultException(e.getMessage(), e, new ArrayList(pendingMembers), null);
        }
        // Pending members are cleared only after the server returned an ID, so a failed create
        // keeps them for the next save().
        pendingMembers.clear();
    }

    /**
     * Skips users whose ID is null or empty, so they never appear in the creation request.
     */
    private JSONArray membersToJson() {
        JSONArray jsonArray = new JSONArray();
        for (KiiUser user : (List<KiiUser>) pendingMembers) {
            String userId = user.getUserId();
            if (TextUtils.isEmpty(userId)) {
                continue;
            }
            jsonArray.put(userId);
        }
        return jsonArray;
    }

    /**
     * Requires a group ID, then sends one PUT per pending member and removes each member from the
     * list as soon as its request succeeds. It stops at the first failure: with pending members a,
     * b and c and a failed PUT for b, the exception lists b and c, and a is already gone.
     */
    private void addMembers() throws BatchResultException {
        ValidationUtils.checkClientReady(true);
        String groupId = getGroupId();
        if (TextUtils.isEmpty(groupId)) {
            throw new IllegalStateException(
                    "Group doesn't exist in the cloud, missing unique identifier.");
        }

        for (KiiUser pendingMember : (List<KiiUser>) pendingMembers) {
            String urlstr = ValidationUtils.joinPath(KiiApp.getServerUrl(), "apps",
                    KiiApp.getAppId(), "groups", groupId, "members", pendingMember.getUserId());
            HttpPut request = new HttpPut(urlstr);
            request.setHeader("Authorization", "Bearer " + KiiHttpClient.getToken());
            request.setHeader("X-Kii-AppID", KiiApp.getAppId());
            request.setHeader("X-Kii-AppKey", KiiApp.getAppKey());
            try {
                KiiHttpClient.execute(request);
                pendingMembers.remove(pendingMember);
            } catch (IOException e) {
                throw new BatchResultException(e.getMessage(), e, new ArrayList(pendingMembers),
                        new ArrayList(removedMembers));
            } catch (HttpErrorException e) {
                throw new BatchResultException(e.getMessage(), e, new ArrayList(pendingMembers),
                        new ArrayList(removedMembers));
            }
        }
        return;
    }

    /**
     * Same pattern as addMembers, but with DELETE requests over removedMembers; the exception
     * passes null for the pending list and a copy of the members not yet removed.
     */
    private void removeMembers() throws BatchResultException {
        ValidationUtils.checkClientReady(true);
        String groupId = getGroupId();
        if (TextUtils.isEmpty(groupId)) {
            throw new IllegalStateException(
                    "Group doesn't exist in the cloud, missing unique identifier.");
        }

        for (KiiUser removedMember : (List<KiiUser>) removedMembers) {
            String urlstr = ValidationUtils.joinPath(KiiApp.getServerUrl(), "apps",
                    KiiApp.getAppId(), "groups", groupId, "members", removedMember.getUserId());
            HttpDelete request = new HttpDelete(urlstr);
            request.setHeader("Authorization", "Bearer " + KiiHttpClient.getToken());
            request.setHeader("X-Kii-AppID", KiiApp.getAppId());
            request.setHeader("X-Kii-AppKey", KiiApp.getAppKey());
            try {
                KiiHttpClient.execute(request);
                removedMembers.remove(removedMember);
            } catch (IOException e) {
                throw new BatchResultException(e.getMessage(), e, null, new ArrayList(
                        removedMembers));
            } catch (HttpErrorException e) {
                throw new BatchResultException(e.getMessage(), e, null, new ArrayList(
                        removedMembers));
            }
        }
    }

    /**
     * Save group to server: creates it if it has no ID yet, otherwise adds and
     * removes the pending members.
     */
    public void save() throws BatchResultException {
        // A null ID means the group was never created; adds run before removals. After a create,
        // the removal list is not sent in the same call.
        ValidationUtils.checkClientReady(true);
        String groupId = getGroupId();
        if (groupId == null) {
            create();
        } else {
            addMembers();
            removeMembers();
        }
    }

    /**
     * Null until create() succeeds or the group is built from a URI.
     */
    String getGroupId() {
        return this.groupId;
    }

    void setOwner(String owner) {
        this.owner = owner;
    }

    void setName(String name) {
        this.name = name;
    }
}
