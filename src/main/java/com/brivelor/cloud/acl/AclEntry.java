/*
 * Holds one grant or revoke of an action for a subject on a target, compared by value. Two entries
 * are equal when target id, grant flag, action and subject id all match, and hashCode hashes the
 * same parts. The target stays null until setTarget, and both equals and hashCode throw on a null
 * target, so an entry must get its target before it is compared or hashed.
 */
package com.brivelor.cloud.acl;

public final class AclEntry {
    private Addressable subject;
    private Object target;
    private Action action;
    private boolean grant;
    /**
     * Cached hash where 0 means not yet computed, so a key whose string hashes to 0 is recomputed
     * on each call.
     */
    private int hash;

    public AclEntry(Addressable subject, Action action, boolean grant) {
        if (subject == null || action == null) {
            throw new IllegalArgumentException("subject and action can not be null");
        }
        this.subject = subject;
        this.action = action;
        this.grant = grant;
    }

    /**
     * Unlike AclBatch's subject key this has no UserID: or GroupID: prefix, so a user u1 gives
     * just u1.
     */
    static String subjectId(Addressable subject) {
        String subjectId;
        if (subject instanceof KiiUser) {
            subjectId = ((KiiUser) subject).getUserId();
        } else if (subject instanceof KiiGroup) {
            subjectId = ((KiiGroup) subject).getGroupId();
        } else if (subject instanceof AnyAuthenticatedUser) {
            subjectId = "ANY_AUTHENTICATED_USER";
        } else if (subject instanceof AnonymousUser) {
            subjectId = "ANONYMOUS_USER";
        } else
            throw new RuntimeException("Unexpected error." + subject.getClass().getCanonicalName());

        return subjectId;
    }

    private boolean matches(AclEntry other) {
        // Actions are compared with equals, so constants of different action enums never match
        // even when named alike.
        return targetId(target).equals(targetId(other.target))
                && this.grant == other.grant
                && action.equals(other.action)
                && subjectId(this.subject).equals(subjectId(other.subject));
    }

    static String targetId(Object target) {
        String targetId;
        if (target == null)
            throw new UnsupportedOperationException("Bucket container ACL operation has not implemented.");
        else if (target instanceof KiiObject)
            targetId = ((KiiObject) target).getId();
        else if (target instanceof KiiFile)
            targetId = ((KiiFile) target).getObjectId();
        else if (target instanceof Bucket)
            targetId = ((Bucket) target).getBucketName();
        else if (target instanceof KiiBucket)
            targetId = ((KiiBucket) target).getBucketName();
        else if (target instanceof KiiTopic)
            targetId = ((KiiTopic) target).getTopicName();
        else
            throw new RuntimeException("Unexpected error." + target.getClass().getCanonicalName());

        return targetId;
    }

    public Addressable getSubject() {
        return subject;
    }

    void setTarget(Object target) {
        this.target = target;
    }

    public Action getAction() {
        return action;
    }

    public boolean isGrant() {
        return grant;
    }

    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (!(object instanceof AclEntry))
            return false;

        return matches((AclEntry) object);
    }

    public int hashCode() {
        // Computed on the first call from the target at that moment; a later setTarget leaves the
        // cached value. Parts are joined without separators, so target b1, subject u1,
        // READ_EXISTING_OBJECT and grant give b1u1READ_EXISTING_OBJECTgrant.
        if (hash == 0) {
            hash = new StringBuilder(targetId(target))
                    .append(AclEntry.subjectId(subject))
                    .append(AclBatch.actionName(action))
                    .append(grant ? "grant" : "revoke")
                    .toString()
                    .hashCode();
        }

        return hash;
    }
}
