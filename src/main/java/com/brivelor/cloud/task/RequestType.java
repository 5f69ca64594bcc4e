package com.brivelor.cloud.task;

/**
 * Operation a CloudRequest performs; run handles every value except DOWNLOAD.
 */
public enum RequestType {
    SAVE,
    SAVE_METADATA,
    DELETE,
    REFRESH,
    MOVE_TO_TRASH,
    RESTORE_FROM_TRASH,
    PUBLISH,
    DOWNLOAD
}
