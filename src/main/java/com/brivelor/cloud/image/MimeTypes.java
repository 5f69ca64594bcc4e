/*
 * Maps a file to a MIME type by extension using a static table that is filled once at class load.
 * getMimeType takes the text after the last dot of the absolute path, looks it up, and falls back
 * to application/octet-stream.
 */
package com.brivelor.cloud.image;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

public class MimeTypes {

	/**
	 * Keys are lowercase extensions without the dot, and lookup is an exact string match, so "JPG"
	 * finds no entry and gets the fallback type.
	 */
	private static HashMap mimeTypes = new HashMap();
	
	static {

		// zip / pdf / txt
		mimeTypes.put("zip", "application/zip");
		mimeTypes.put("pdf", "application/pdf");
		mimeTypes.put("txt", "text/plain");
		mimeTypes.put("bas", "text/plain");
		mimeTypes.put("c", "text/plain");
		mimeTypes.put("h", "text/plain");
		
		// html
		mimeTypes.put("htm", "text/html");
		mimeTypes.put("html", "text/html");
		mimeTypes.put("stm", "text/html");
		
		// doc / xls / ppt / swf
		mimeTypes.put("doc", "application/msword");
		mimeTypes.put("dot", "application/msword");
		mimeTypes.put("xla", "application/vnd.ms-excel");
		mimeTypes.put("xlc", "application/vnd.ms-excel");
		mimeTypes.put("xlm", "application/vnd.ms-excel");
		mimeTypes.put("xls", "application/vnd.ms-excel");
		mimeTypes.put("xlt", "application/vnd.ms-excel");
		mimeTypes.put("xlw", "application/vnd.ms-excel");
		mimeTypes.put("ppt", "application/vnd.ms-powerpoint");
		mimeTypes.put("pot", "application/vnd.ms-powerpoint");
		mimeTypes.put("pps", "application/vnd.ms-powerpoint");
		mimeTypes.put("swf", "application/x-shockwave-flash");
		
		// apk
		mimeTypes.put("apk", "application/vnd.android.package-archive");
		// jar and jad share the Android package type with apk.
		mimeTypes.put("jar", "application/vnd.android.package-archive");
		mimeTypes.put("jad", "application/vnd.android.package-archive");
		
		// image
		mimeTypes.put("jpg", "image/jpeg");
		mimeTypes.put("jpeg", "image/jpeg");
		mimeTypes.put("png", "image/png");
		mimeTypes.put("gif", "image/gif");
		mimeTypes.put("tif", "image/tiff");
		mimeTypes.put("tiff", "image/tiff");
		mimeTypes.put("bm", "image/bmp");
		mimeTypes.put("bmp", "image/bmp");
		
		// video
		mimeTypes.put("3gp", "video/3gpp");
		mimeTypes.put("3g2", "video/3gpp");
		mimeTypes.put("mp4", "video/mp4");
		mimeTypes.put("wmv", "video/wmv");
		mimeTypes.put("avi", "video/avi");
		mimeTypes.put("xvid", "video/x-divx");
		mimeTypes.put("webm", "video/webm");
		mimeTypes.put("m4v", "video/x-m4v");
		
		// audio
		mimeTypes.put("au", "audio/basic");
		mimeTypes.put("snd", "audio/basic");
		mimeTypes.put("mid", "audio/midi");
		mimeTypes.put("midi", "audio/midi");
		mimeTypes.put("rmi", "audio/midi");
		mimeTypes.put("mp3", "audio/mpeg");
		mimeTypes.put("aif", "audio/x-aiff");
		mimeTypes.put("aifc", "audio/x-aiff");
		mimeTypes.put("aiff", "audio/x-aiff");
		mimeTypes.put("m3u", "audio/x-mpegurl");
		mimeTypes.put("ra", "audio/x-pn-realaudio");
		mimeTypes.put("ram", "audio/x-pn-realaudio");
		mimeTypes.put("wav", "audio/wav");
		mimeTypes.put("wma", "audio/x-ms-wma");
	}
	
	/**
	 * get mimeType of file
	 */
	static public String getMimeType(File file) {
		
		String mimeType = null;
		// The absolute path is searched, so for "/data/my.dir/readme" the extension becomes
		// "dir/readme", which misses the table.
		String extension = getFileExtension(file.getAbsolutePath());
		
		if (extension != null) {
			mimeType = (String)mimeTypes.get(extension);
		}
		
		// Reached both when there is no extension and when the extension is not in the table.
		if ( mimeType == null ) {
			mimeType = "application/octet-stream";
		}
		
		return mimeType;
	}
	
	/**
	 * get fileExtension from file full path
	 */
	private static String getFileExtension(String fullpath) {
		// TextUtils.isEmpty treats null and zero-length strings alike, so either yields no
		// extension.
		if (!TextUtils.isEmpty(fullpath)) {
			int dot = fullpath.lastIndexOf(".");
			if (dot >= 0) {
				// lastIndexOf makes "archive.tar.gz" give "gz", and a trailing dot as in "file."
				// gives an empty string, which then maps to the fallback.
				return (fullpath.substring(dot + 1));
			}
		}
		return null;
	}
}
