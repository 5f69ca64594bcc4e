package com.brivelor.cloud.acl;

/**
 * Actions on access to file.
 * 
 * 
 */
public enum FileAction implements Action {
    /** read */
    READ_EXISTING_OBJECT,
    /** write */
    WRITE_EXISTING_OBJECT,
}
