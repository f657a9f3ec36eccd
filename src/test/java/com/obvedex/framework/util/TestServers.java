/*
 * Starts one embedded ZooKeeper server per JVM on the port in zookeeper.properties' zkUrl, and
 * returns that zkUrl to every caller.
 */
package com.obvedex.framework.util;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/** 测试用的服务，每个JVM只启动一次，监听发布的配置文件所指的 127.0.0.1 端口 */
public abstract class TestServers {

	/**
	 * Set only after startup succeeds, so it also marks that the server is running.
	 */
	private static String zkUrl;

	/** 启动 ZooKeeper，返回 zookeeper.properties 中的 zkUrl */
	public static synchronized String zooKeeper() throws Exception {
		if (zkUrl == null) {
			String url = PropertiesUtils.loadProperties("/zookeeper.properties").getProperty("zkUrl");
			File dir = Files.createTempDirectory("zk").toFile();
			int port = Integer.parseInt(url.substring(url.indexOf(':') + 1));
			ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 100)
					.startup(new ZooKeeperServer(dir, dir, 2000));
			zkUrl = url;
		}
		return zkUrl;
	}
}
