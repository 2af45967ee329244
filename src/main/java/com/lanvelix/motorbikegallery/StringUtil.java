/*
 * Static storage paths plus helpers that map a remote picture URL to local file names. Both
 * helpers strip the URLPATH prefix. getPicLocalUri turns the remainder into its decimal hashCode
 * for cache names, while getPicSaveLocalUri keeps the remainder as it is. Each returns null for
 * null input and logs any exception, also returning null.
 */
package com.lanvelix.motorbikegallery;

import android.os.Environment;

public class StringUtil {
	/**
	 * Both directories end in a slash so file names can be appended directly, as ShowActivity
	 * does.
	 */
	public static String staticCachePath = Environment.getExternalStorageDirectory() + "/mbg cache/";
	public static String staticSavePath = Environment.getExternalStorageDirectory() + "/mbg gallery/";
	public static String URLPATH  = "http://images.example/gallery/";
	public static String THUMBPATH = "http://images.example/gallery/thumbs/";
	
	public static String getPicSaveLocalUri(String uri){
		String pic_local_uri = null;

		if (uri != null) {
			try {
				pic_local_uri = StringUtil.getRidofPrefix(uri);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return pic_local_uri;		
	}
	
	public static String getPicLocalUri(String uri){
		String pic_local_uri = null;

		if (uri != null) {
			try {
				pic_local_uri = StringUtil.getHashCode(uri);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return pic_local_uri;		
	}
	
	/**
	 * Removes from tmpStr1 the first character of every occurrence of tmpStr2.
	 */
	public static String getRidofSign(String tmpStr1, String tmpStr2){
		String backStr = null;
		if(tmpStr1 == null)
			return null;
		else {
			backStr = tmpStr1;
			// Removing one character can form a new match from what remains. For example, "a--b"
			// with "--" finds index 1 and gives "a-b", which has no match left.
			while(backStr. indexOf(tmpStr2) > -1) {
				int j = backStr.indexOf(tmpStr2);		
				backStr = backStr.substring(0,j) + backStr.substring(j+1);
			}
			return backStr;
		}
	}
	
	// cache file name: hash of the path after URLPATH
	public static String getHashCode(String str){
		if(str==null)
			return str;
		// Assumes str begins with URLPATH; a shorter string throws, which getPicLocalUri catches
		// and turns into null.
		str = str.substring(URLPATH.length());
		// The hash may be negative, so names such as "-12345" are possible.
		return String.valueOf(str.hashCode());		
	}
	
	public static String getRidofPrefix(String str){
		if(str==null)
			return str;
		return str.substring(URLPATH.length());		
	}
	
	
		
}
