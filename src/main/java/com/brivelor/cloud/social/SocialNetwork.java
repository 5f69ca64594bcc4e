package com.brivelor.cloud.social;

/**
 * What social network we are interacting with
 */
public enum SocialNetwork {
	/**
	 * Adding a constant here shifts the ordinals of the constants after it.
	 */
	FACEBOOK, TWITTER, RENREN
}
