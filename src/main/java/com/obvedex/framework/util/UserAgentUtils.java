package com.obvedex.framework.util;

public abstract class UserAgentUtils {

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
		
		
		
		return "";
	}
	
	
}
