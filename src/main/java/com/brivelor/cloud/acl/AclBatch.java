/*
 * Collects ACL entries for one target and sends each to the server as an HTTP request whose path
 * is the target's URL followed by acl, the action name and a subject key. execute walks the entry
 * set, dispatching on the target's runtime type to a method that checks the action's kind, builds
 * the URL and calls sendRequest. sendRequest picks PUT for a grant and DELETE for a revoke.
 * Entries are removed as they succeed, so after a failure the set holds only unsent work.
 */
package com.brivelor.cloud.acl;

import android.text.TextUtils;

import com.brivelor.cloud.b.error.PartialResultException;
import com.brivelor.cloud.b.httperror.HttpErrorException;
import com.brivelor.cloud.b.http.KiiHttpClient;
import com.brivelor.cloud.image.ValidationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

public final class AclBatch {
    /**
     * Null, or one of the target types applyAcl and AclEntry.targetId branch on: KiiObject,
     * KiiFile, Bucket, KiiBucket or KiiTopic.
     */
    private Object target;
    /**
     * A copy-on-write set, so execute can remove entries while its iterator walks a snapshot, and
     * adding an entry equal to one already present has no effect.
     */
    private Set entries = new CopyOnWriteArraySet();

    AclBatch() {
        target = null;
    }

    AclBatch(KiiObject object) {
        target = object;
    }

    AclBatch(KiiFile file) {
        target = file;
    }

    /**
     * Uses toString, which for the enum actions here is the constant name, e.g.
     * READ_EXISTING_OBJECT.
     */
    static String actionName(Action action) {
        return action.toString();
    }

    /**
     * Builds the last path segment: a user with id u1 gives UserID:u1 and a group with id g1 gives
     * GroupID:g1, while any other Addressable type throws.
     */
    private String subjectKey(Addressable to) {
        String subject = null;
        if (to instanceof KiiUser) {
            subject = "UserID:" + ((KiiUser) to).getUserId();
        } else if (to instanceof KiiGroup) {
            subject = "GroupID:" + ((KiiGroup) to).getGroupId();
        } else if (to instanceof AnyAuthenticatedUser) {
            subject = "UserID:ANY_AUTHENTICATED_USER";
        } else if (to instanceof AnonymousUser) {
            subject = "UserID:ANONYMOUS_USER";
        } else
            throw new RuntimeException("Unexpected error." + to.getClass().getCanonicalName());
        return subject;
    }

    private void applyBucketAcl(Bucket bucket, Action action, GrantMode mode, String subjectKey)
            throws IOException, HttpErrorException {
        String bucketUrl = bucket.getBucketUrl();
        checkBucketAction(action);
        sendRequest(
                ValidationUtils.joinPath(bucketUrl, "acl", actionName(action), subjectKey),
                mode);
    }

    private void applyFileAcl(KiiFile file, Action action, GrantMode mode, String subjectKey)
            throws IOException, HttpErrorException {
        // A stale file is rejected before any save; a file without an object id is saved first,
        // before its URL is read.
        if (file.isStale()) {
            throw new IllegalStateException("file is already deleted from cloud");
        } else if (TextUtils.isEmpty(file.getObjectId())) {
            file.saveMetadata();
        }

        String objectUrl = file.requireObjectUrl();
        checkFileAction(action);
        sendRequest(
                ValidationUtils.joinPath(objectUrl, "acl", actionName(action), subjectKey),
                mode);
    }

    private void applyBucketRefAcl(KiiBucket bucket, Action action, GrantMode mode,
            String subjectKey) throws IOException, HttpErrorException {
        String bucketUrl = bucket.getSyncBucketUrl();
        checkBucketAction(action);
        sendRequest(
                ValidationUtils.joinPath(bucketUrl, "acl", actionName(action), subjectKey),
                mode);
    }

    private void applyObjectAcl(KiiObject object, Action action, GrantMode mode, String subjectKey)
            throws IOException, HttpErrorException {
        // Same order as for files: reject a deleted object, save one without an id, then read its
        // URL. The action is checked only after the save, so an unsaved object is saved even when
        // its action is then rejected.
        if (object.isDeleted()) {
            throw new IllegalStateException("object is already deleted from cloud");
        } else if (TextUtils.isEmpty(object.getId())) {
            object.save();
        }

        String objectUrl = object.getFullUrl();
        checkObjectAction(action);
        sendRequest(
                ValidationUtils.joinPath(objectUrl, "acl", actionName(action), subjectKey),
                mode);
    }

    /**
     * The subject key is resolved before the target is examined, so an unknown subject type throws
     * even when the target is null.
     */
    private void applyAcl(Addressable to, Action action, GrantMode mode)
            throws IOException, HttpErrorException {
        String subject = subjectKey(to);
        if (target == null)
            throw new UnsupportedOperationException("Bucket container ACL operation has not implemented.");
        else if (target instanceof KiiObject)
            applyObjectAcl((KiiObject) target, action, mode, subject);
        else if (target instanceof KiiFile)
            applyFileAcl((KiiFile) target, action, mode, subject);
        else if (target instanceof Bucket)
            applyBucketAcl((Bucket) target, action, mode, subject);
        else if (target instanceof KiiBucket)
            applyBucketRefAcl((KiiBucket) target, action, mode, subject);
        else if (target instanceof KiiTopic)
            applyTopicAcl((KiiTopic) target, action, mode, subject);
        else
            throw new RuntimeException("Unexpected error." + target.getClass().getCanonicalName());
    }

    private void applyTopicAcl(KiiTopic topic, Action action, GrantMode mode, String subjectKey)
            throws IOException, HttpErrorException {
        String topicUrl = topic.getUrl();
        checkTopicAction(action);
        sendRequest(
                ValidationUtils.joinPath(topicUrl, "acl", actionName(action), subjectKey),
                mode);
    }

    /**
     * Every request carries the current bearer token plus the app id and key read from KiiApp; an
     * IOException or HttpErrorException from KiiHttpClient.execute propagates up to execute.
     */
    private void sendRequest(String url, GrantMode mode) throws IOException, HttpErrorException {
        HttpUriRequest request;
        switch (mode) {
        case GRANT:
            request = new HttpPut(url);
            break;
        case REVOKE:
            request = new HttpDelete(url);
            break;
        default:
            throw new UnsupportedOperationException("not grant/revoke request");
        }
        request.setHeader("Authorization", "Bearer " + KiiHttpClient.getToken());
        request.setHeader("X-Kii-AppID", KiiApp.getAppId());
        request.setHeader("X-Kii-AppKey", KiiApp.getAppKey());
        KiiHttpClient.execute(request);
    }

    private GrantMode toGrantMode(AclEntry aclEntry) {
        return aclEntry.isGrant() ? GrantMode.GRANT : GrantMode.REVOKE;
    }

    /**
     * These are type checks, not name checks: ObjectAction.READ_EXISTING_OBJECT passes here, but
     * FileAction.READ_EXISTING_OBJECT, with the same name, is rejected.
     */
    private void checkObjectAction(Action action) {
        if (!(action instanceof ObjectAction))
            throw new IllegalArgumentException("Action is not appicable for object!");
    }

    private void checkFileAction(Action action) {
        if (!(action instanceof FileAction))
            throw new IllegalArgumentException("Action is not appicable for file!");
    }

    private void checkBucketAction(Action action) {
        if (!(action instanceof BucketAction))
            throw new IllegalArgumentException("Action is not appicable for bucket!");
    }

    private void checkTopicAction(Action action) {
        if (!(action instanceof TopicAction))
            throw new IllegalArgumentException("Action is not appicable for topic!");
    }

    // Applies each entry and drops it once done; on failure the remaining entries are reported.
    public void execute() throws PartialResultException {
        AclEntry aclEntry;
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            aclEntry = (AclEntry) iter.next();
            try {
                applyAcl(aclEntry.getSubject(), aclEntry.getAction(), toGrantMode(aclEntry));
                // Removal comes only after success, so on failure the failing entry is still in
                // the set and in the reported list.
                entries.remove(aclEntry);
            } catch (IOException e) {
                // Only IOException and HttpErrorException are wrapped. Argument, state and
                // unsupported-operation exceptions from the apply methods escape unwrapped and
                // leave the current and later entries in the set.
                throw new PartialResultException(e.getMessage(), e, new ArrayList(entries));
            } catch (HttpErrorException e) {
                throw new PartialResultException(e.getMessage(), e, new ArrayList(entries));
            }
        }
    }

    public void addEntry(AclEntry entry) {
        // The target is set before adding because the set's duplicate check calls equals, which
        // compares target ids; with a null target that comparison throws once the set already
        // holds an entry.
        entry.setTarget(target);
        entries.add(entry);
    }
}
