/*
 * Static debug, warn and error entry points, each taking a class tag and message text.
 */
package com.brivelor.cloud.image;

public class AppLogger {
	public static void debug(String klass, String text) {
	}

	public static void warn(String klass, String text) {
	}

	public static void error(String klass, String text) {
	}
}
