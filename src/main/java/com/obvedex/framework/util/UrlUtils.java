package com.obvedex.framework.util;

public class UrlUtils {

    public static boolean isSiteUrl(String url,String host){
    	if (StringUtils.isEmpty(url)){
    		return false;
    	}
    	if (url.contains(host)){
    		return true;
    	}
    	
    	return false;
    }
}
