/*
 * Tells whether a URL's host is the given host or one of its subdomains.
 */
package com.obvedex.framework.util;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils {

    public static boolean isSiteUrl(String url,String host){
    	if (StringUtils.isEmpty(url)){
    		return false;
    	}
    	// 比较地址中的主机名（含子域名），不看路径和参数
    	try {
    		String urlHost = new URL(url).getHost().toLowerCase();
    		// Case is ignored and a dot is required before the suffix: for host a.com, x.a.com
    		// matches but xa.com does not.
    		return urlHost.equals(host.toLowerCase()) || urlHost.endsWith("." + host.toLowerCase());
    	} catch (MalformedURLException e) {
    		return false;
    	}
    }
}
