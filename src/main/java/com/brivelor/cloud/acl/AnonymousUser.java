package com.brivelor.cloud.acl;

/**
 * anonymous user.
 * 
 * 
 */
public final class AnonymousUser implements Addressable {
    /**
     * One shared instance. ACL code recognises this subject by its type, not by identity.
     */
    private static AnonymousUser instance = new AnonymousUser();

    /**
     * get instance.
     * 
     * @return only AnonymousUser instance
     */
    public static AnonymousUser getInstance() {
        return instance;
    }
}
