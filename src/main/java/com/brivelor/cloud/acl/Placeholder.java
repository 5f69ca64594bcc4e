/*
 * Empty package-private class with no fields, methods or declared constructor.
 */
package com.brivelor.cloud.acl;

class Placeholder {
}
