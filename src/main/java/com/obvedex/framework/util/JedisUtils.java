/*
 * Opens a Jedis connection to the host and port in /redis.properties and switches it to the
 * requested database.
 */
package com.obvedex.framework.util;

import java.util.Properties;

import redis.clients.jedis.Jedis;

/**
 * Redis工具类，服务地址取classpath下/redis.properties的host、port
 *
 */
public abstract class JedisUtils {

	public static final String PROP_FILE_NAME = "/redis.properties";

	/**
	 * 获取指定数据库的Jedis连接
	 */
	public static Jedis getJedis(int database) {
		// The file is reloaded on every call. It must exist and contain host and a numeric port.
		Properties prop = PropertiesUtils.loadProperties(PROP_FILE_NAME);
		Jedis jedis = new Jedis(prop.getProperty("host"), Integer.parseInt(prop.getProperty("port")));
		jedis.select(database);
		// The caller owns this connection and must close it.
		return jedis;
	}
}
