/*
 * Represents a named per-user bucket on the cloud backend and builds its REST URLs. Building one
 * needs a valid name and a logged-in current user, and that user's name goes into every URL it
 * makes. Files created through it are bound to the same user and to the bucket name with a "sync:"
 * prefix.
 */
package com.brivelor.cloud.acl;

import android.text.TextUtils;

import java.io.File;

import com.brivelor.cloud.image.ValidationUtils;

/**
 * Application developer should not create this
 * class directly.
 */

public final class KiiBucket implements Marker{

	private String bucketName = null;
	private KiiUser user;
	
	
	KiiBucket(String bucketName){
		if(!KiiBucket.isValidBucketName(bucketName)){
			throw new IllegalArgumentException("Invalid bucketName : " + bucketName);
		}
		this.bucketName = bucketName;
		KiiUser user = KiiUser.getCurrent();
		if(user == null){
			throw new IllegalStateException("No login user");
		}
		
		this.user = user;
	}
	
	/**
	 * Throws when the user has no name, so the URL builders fail early instead of putting a null
	 * segment into the path.
	 */
	static String requireUserName(KiiUser user){
		String userName = user.getUserName();
		if(userName == null){
			throw new IllegalStateException("No login user");
		}
		return userName;
	}

	
	
	/**
	 * Joins serverUrl/apps/{appId}/users/{userName}/buckets/{bucketName}; the caller supplies any
	 * prefix such as "sync:".
	 */
	static String buildBucketUrl(KiiUser user, String bucketName){
		return ValidationUtils.joinPath(KiiApp.getServerUrl(), 
						"apps", 
						KiiApp.getAppId(), 
						"users", 
						KiiBucket.requireUserName(user), 
						"buckets", 
						bucketName);
	}
	
	
	
	/**
	 * A bucket name is valid when it is not empty and is a safe path.
	 */
	public static boolean isValidBucketName(String bucketName){
		return !TextUtils.isEmpty(bucketName) && ValidationUtils.isSafePath(bucketName) ;
	}
	
	
	public KiiFile createFile(File file){
		
		return new KiiFile(this.user, file, "sync:" + bucketName);
	}
	
	
	String getSyncBucketUrl(){
		return ValidationUtils.joinPath(KiiApp.getServerUrl(), 
				"apps", 
				KiiApp.getAppId(), 
				"users", 
				KiiBucket.requireUserName(user), 
				"buckets", 
				"sync:" + bucketName );
	}
	
	String getBucketName(){
		return bucketName;
	}
	
}
