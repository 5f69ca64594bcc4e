package com.brivelor.cloud.image;

/**
 * The decoding permission
 */
enum DecodePermission {
	/**
	 * CANCEL makes canDecode refuse the thread; ThreadState starts at ALLOW.
	 */
	CANCEL, ALLOW
};
