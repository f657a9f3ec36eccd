/*
 * Reads properties files from the classpath, and reads configuration values from ZooKeeper. A
 * single ZookeeperPropertySourceSupport is built lazily on the first getKeys or getProperty call,
 * from appName, appVersion and zkUrl in /zookeeper.properties. After that, both calls share this
 * instance.
 */
package com.obvedex.framework.util;

import com.obvedex.framework.util.configure.ZookeeperPropertySourceSupport;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 配置工具类：读取classpath下的properties文件；以及zookeeper中的配置，
 * 由classpath下/zookeeper.properties中的appName、appVersion、zkUrl指定，首次使用时读取一次
 *
 */
public abstract class PropertiesUtils {

	final static Logger logger = LogManager.getLogger(PropertiesUtils.class);

	public static final String ZOOKEEPER_PROP_FILE_NAME = "/zookeeper.properties";

	/**
	 * Null until getSupport first runs, and reused on every call after that.
	 */
	private static ZookeeperPropertySourceSupport support;

	/**
	 * 读取classpath下的properties文件，文件不存在时返回null
	 */
	public static Properties loadProperties(String path) {
		InputStream is = PropertiesUtils.class.getResourceAsStream(path);
		if (is == null) {
			// A missing resource gives null, so callers that dereference the result need the file
			// to be present.
			return null;
		}
		try {
			Properties prop = new Properties();
			try {
				prop.load(is);
			} finally {
				// The stream is closed even if load fails. The failure then reaches the catch
				// below.
				is.close();
			}
			return prop;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// A load failure is logged and reported as null, the same as a missing file.
			return null;
		}
	}

	/**
	 * zookeeper中所有有值的配置key
	 */
	public static Set<Object> getKeys() {
		Set<Object> keys = new HashSet<Object>();
		ZookeeperPropertySourceSupport s = getSupport();
		for (String key : s.getKeys()) {
			// Keys whose value is null are left out, so the result can be smaller than the
			// source's key list.
			if (s.getProperty(key) != null) {
				keys.add(key);
			}
		}
		return keys;
	}

	/**
	 * zookeeper中的配置值
	 */
	public static Object getProperty(String key) {
		return getSupport().getProperty(key);
	}

	/**
	 * Synchronized so that concurrent first calls build only one support instance.
	 */
	private static synchronized ZookeeperPropertySourceSupport getSupport() {
		if (support == null) {
			Properties prop = loadProperties(ZOOKEEPER_PROP_FILE_NAME);
			if (prop == null) {
				// A missing /zookeeper.properties is treated as empty, so the three constructor
				// arguments are null.
				prop = new Properties();
			}
			support = new ZookeeperPropertySourceSupport(prop.getProperty("appName"), prop.getProperty("appVersion"),
					prop.getProperty("zkUrl"));
		}
		return support;
	}
}
