/*
 * Chooses the HTTP method in AclBatch: GRANT sends PUT, REVOKE sends DELETE.
 */
package com.brivelor.cloud.acl;

enum GrantMode { GRANT, REVOKE }
