package com.brivelor.cloud.acl;

/**
 * Actions on access to object.
 * 
 * 
 */
public enum ObjectAction implements Action {
    /** read */
    READ_EXISTING_OBJECT,
    /** write */
    WRITE_EXISTING_OBJECT,
}
