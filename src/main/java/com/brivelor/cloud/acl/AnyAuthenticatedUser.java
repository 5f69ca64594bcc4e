/*
 * Singleton Addressable for every authenticated user, sent in ACL paths as
 * UserID:ANY_AUTHENTICATED_USER.
 */
package com.brivelor.cloud.acl;

/**
 * any authenticated user.
 * 
 * 
 */
public final class AnyAuthenticatedUser implements Addressable {
    private static AnyAuthenticatedUser instance = new AnyAuthenticatedUser();

    public static AnyAuthenticatedUser getInstance() {
        return instance;
    }
}
