/*
 * Hands out per-key sequence numbers kept as Long data in ZooKeeper nodes under ORDER_BASE_PATH.
 * getOrder connects lazily through checkClient, then reads, increments and writes the node while
 * holding the exclusive lock named ORDER_LOCK, releasing it in finally.
 */
package com.obvedex.framework.util.order.zk;

import com.obvedex.framework.util.lock.Lock;
import com.obvedex.framework.util.order.Order;

import org.I0Itec.zkclient.ZkClient;
import org.apache.commons.lang.StringUtils;

public class ZookeeperOrder implements Order {

	/*
	 * 订单节点的基本路经
	 */
	public static final String ORDER_BASE_PATH = "/com/obvedex/order/";

	/*
	 * 获取订单对应的锁的key
	 */
	public static final String ORDER_LOCK = "ZOOKEEPER_ORDER_LOCK";

	/*
	 * zookeeper的链接地址
	 */
	private String zookeeperUrl;

	/*
	 * zk客户端
	 */
	private ZkClient zkClient;

	private Lock lock;

	public String getZookeeperUrl() {
		return zookeeperUrl;
	}

	public void setZookeeperUrl(String zookeeperUrl) {
		this.zookeeperUrl = zookeeperUrl;
	}

	public Lock getLock() {
		return lock;
	}

	public void setLock(Lock lock) {
		this.lock = lock;
	}

	@Override
	public Long getOrder(String key) {
		// No URL or a failed connection gives null, while a lock that was not granted gives -1
		// below.
		if (!this.checkClient()) {
			return null;
		}
		String path = ORDER_BASE_PATH + key;
		Object lockObject = lock.getExclusiveLock(ORDER_LOCK);
		if (lockObject != null) {
			try {
				if (!zkClient.exists(path)) {
					// true also creates missing parent nodes; a new node starts the sequence at 1.
					zkClient.createPersistent(path, true);
					return createDefaultOrder(path);
				}
				Long order = zkClient.readData(path);
				if (order == null) {
					return createDefaultOrder(path);
				}
				// For example, stored 7 becomes 8, is written back and returned.
				order += 1;
				zkClient.writeData(path, order);
				return order;
			} finally {
				lock.releaseLock(lockObject);
			}
		}
		return -1L;

	}

	private Long createDefaultOrder(String path) {
		Long order = 1L;
		zkClient.writeData(path, order);
		return order;
	}

	private boolean checkClient() {
		// Connects once with a 5000 ms timeout; later calls reuse the client.
		if (zkClient == null && !StringUtils.isEmpty(zookeeperUrl)) {
			try {
				zkClient = new ZkClient(zookeeperUrl, 5000);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return zkClient != null;

	}
}
