/*
 * Holds a static WeakHashMap; clear replaces it with a fresh empty map.
 */
package com.brivelor.cloud.cache;

import java.util.WeakHashMap;

public class WeakKeyRegistry {
	static WeakHashMap entries = new WeakHashMap();
	
	public static void clear(){
		entries = new WeakHashMap();
	}
}
