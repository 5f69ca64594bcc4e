package com.brivelor.cloud.acl;

/**
 * Actions on access to resources.
 */
public interface Action {

}
