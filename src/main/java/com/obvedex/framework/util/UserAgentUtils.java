package com.obvedex.framework.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UserAgentUtils {

	/** 浏览器名称和版本的匹配规则，按顺序匹配：后面的名称也会出现在前面浏览器的 User-Agent 中 */
	private static final String[][] EXPLORERS = { { "Edge", "Edg/([\\d.]+)" }, { "Opera", "OPR/([\\d.]+)" },
			{ "Chrome", "Chrome/([\\d.]+)" }, { "Firefox", "Firefox/([\\d.]+)" },
			{ "Safari", "Version/([\\d.]+).*Safari/" }, { "IE", "MSIE ([\\d.]+)" }, { "IE", "Trident/.*rv:([\\d.]+)" } };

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
		for (String[] explorer : EXPLORERS) {
			Matcher m = Pattern.compile(explorer[1]).matcher(userAgent);
			if (m.find()) return explorer[0] + " " + m.group(1);
		}
		return "";
	}
	
	
}
