/*
 * Reasons a ConflictException can carry, including the __UNKNOWN__ member.
 */
package com.brivelor.cloud.b.httperror;

public enum ConflictReason {
    ACL_ALREADY_EXISTS,
    BUCKET_ALREADY_EXISTS,
    OBJECT_VERSION_IS_STALE,
    OBJECT_ALREADY_EXISTS,
    USER_ALREADY_EXISTS,
	__UNKNOWN__
}
