/*
 * Error codes an OperationException can carry, including the __UNKNOWN__ member.
 */
package com.brivelor.cloud.b.operation;

public enum OperationErrorCode {
	APP_NOT_FOUND,
	ACCOUNT_TYPE_NOT_SUPPORTED,
	BUCKET_TYPE_NOT_SUPPORTED,
	MISSING_DATA,
	INVALID_DATA_TYPE,
	OPERATION_NOT_ALLOWED,
	VERSIONED_UPDATES_NOT_SUPPORTED,
	__UNKNOWN__
}
