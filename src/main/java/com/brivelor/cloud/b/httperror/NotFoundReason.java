/*
 * Reasons a NotFoundException can carry, including the __UNKNOWN__ member, which is declared last.
 */
package com.brivelor.cloud.b.httperror;

public enum NotFoundReason {
    ACL_NOT_FOUND,
    BUCKET_NOT_FOUND,
    OBJECT_NOT_FOUND,
    USER_NOT_FOUND,
    GROUP_NOT_FOUND,
    PUBLICATION_NOT_FOUND,
    OBJECT_BODY_NOT_FOUND,
    APP_NOT_FOUND,
    USER_ADDRESS_NOT_FOUND,
    TOPIC_NOT_FOUND,
    FILTER_NOT_FOUND,
    PUSH_SUBSCRIPTION_NOT_FOUND,

    __UNKNOWN__
}
