/*
 * Package-private class that declares no fields or methods.
 */
package com.brivelor.cloud.image;

class DecodeGuard {
}
