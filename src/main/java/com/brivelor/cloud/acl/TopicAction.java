package com.brivelor.cloud.acl;

/**
 * Actions on access to topic.
 * 
 * 
 */
public enum TopicAction implements Action {
    /** subscribe to topic */
    SUBSCRIBE_TO_TOPIC,
    /** send message to topic */
    SEND_MESSAGE_TO_TOPIC,
}
