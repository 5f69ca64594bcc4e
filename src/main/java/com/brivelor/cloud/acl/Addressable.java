package com.brivelor.cloud.acl;

/**
 * Marker interface.
 */
public interface Addressable {

}
