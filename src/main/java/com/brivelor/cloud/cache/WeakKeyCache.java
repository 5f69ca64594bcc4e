package com.brivelor.cloud.cache;

import java.util.WeakHashMap;

/**
 * A cache with weak keys.
 */
public class WeakKeyCache {
	/**
	 * Keys are held weakly, so an entry drops once its key is otherwise unreachable.
	 */
	static WeakHashMap entries = new WeakHashMap();
	
	/**
	 * Clear the cache
	 */
	public static void clear(){
		// A new map is assigned; anyone holding the old map keeps its entries.
		entries = new WeakHashMap();		
	}
}
