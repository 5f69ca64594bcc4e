package com.brivelor.cloud.acl;

/**
 * Actions on access to bucket.
 * 
 * 
 */
public enum BucketAction implements Action {
    /** query */
    QUERY_OBJECTS_IN_BUCKET,
    /** create */
    CREATE_OBJECTS_IN_BUCKET,
    /** drop */
    DROP_BUCKET_WITH_ALL_CONTENT,
}
