/*
 * Names the bucket, object and topic action constants together in one enum.
 */
package com.brivelor.cloud.acl;

enum Permission {
    CREATE_OBJECTS_IN_BUCKET,
    QUERY_OBJECTS_IN_BUCKET,
    DROP_BUCKET_WITH_ALL_CONTENT,
    READ_EXISTING_OBJECT,
    WRITE_EXISTING_OBJECT,
    SUBSCRIBE_TO_TOPIC,
    SEND_MESSAGE_TO_TOPIC,
}
