/*
 * Names the browser and its version in a User-Agent string by trying each version pattern in turn
 * and returning the first hit.
 */
package com.obvedex.framework.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UserAgentUtils {

	/** 浏览器名称，按顺序匹配：后面的名称也会出现在前面浏览器的 User-Agent 中 */
	private static final String[] EXPLORERS = { "Edge", "Opera", "Chrome", "Firefox", "Safari", "IE", "IE" };

	/** 与 EXPLORERS 一一对应，版本号在第一个分组中 */
	private static final Pattern[] VERSIONS = { Pattern.compile("Edg/([\\d.]+)"), Pattern.compile("OPR/([\\d.]+)"),
			Pattern.compile("Chrome/([\\d.]+)"), Pattern.compile("Firefox/([\\d.]+)"),
			Pattern.compile("Version/([\\d.]+).*Safari/"), Pattern.compile("MSIE ([\\d.]+)"),
			Pattern.compile("Trident/.*rv:([\\d.]+)") };

	/**
	 * 获取浏览器和浏览器版本
	 * 
	 * @Methods       getExplorerInfo
	 * @Arguments     @param userAgent
	 * @Arguments     @return
	 * @ReturnType    String
	 *
	 */
	public String getExplorerInfo(String userAgent){
		if (StringUtils.isEmpty(userAgent)) return "";
		// Order matters because an Edge string also carries Chrome/ and Safari/, so
		// "...Chrome/120.0 Safari/537.36 Edg/120.0" gives "Edge 120.0"; when nothing matches, the
		// result is an empty string.
		for (int i = 0; i < EXPLORERS.length; i++) {
			Matcher m = VERSIONS[i].matcher(userAgent);
			if (m.find()) return EXPLORERS[i] + " " + m.group(1);
		}
		return "";
	}
	
	
}
