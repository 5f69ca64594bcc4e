/*
 * Reasons a BadRequestException can carry, including the __UNKNOWN__ member.
 */
package com.brivelor.cloud.b.httperror;

public enum BadRequestReason {
    INVALID_JSON,
    INVALID_BUCKET,
    QUERY_NOT_SUPPORTED,
    INVALID_INPUT_DATA,
    INVALID_ACCOUNT_STATUS,
    PASSWORD_TOO_SHORT,
    __UNKNOWN__
}
