/*
 * Empty interface with no members; implementing it adds no methods.
 */
package com.brivelor.cloud.acl;

public interface Marker {
}
