/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.brivelor.cloud.task;

class TaskPlaceholder {
}
