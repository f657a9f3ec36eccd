/*
 * Provides three kinds of distributed lock on ZooKeeper through ZkClient, each under its own
 * persistent base path created by init. Exclusive locks are ephemeral nodes created with bounded
 * retries. Share locks are ephemeral sequential nodes, and each one waits for the same key's
 * preceding node to disappear. Recursive locks are a persistent key node with ephemeral batch and
 * counter children, so a caller that repeats the same batch re-enters by raising the counter. The
 * returned string is the node path, which releaseLock expects, and checkClient creates the client
 * lazily.
 */
package com.obvedex.framework.util.lock.zookeeper;

import com.obvedex.framework.util.lock.Lock;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkNodeExistsException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * 基于zk的分布式锁
 *
 */
public class ZooKeeperLock implements Lock<String>, InitializingBean {
	private static final Logger logger = LogManager.getLogger(ZooKeeperLock.class);
	
	/** 锁的根路径 */
	public static final String LOCK_BASE_PATH = "/com/obvedex/lock";
	
	/** 独占锁路径 */
	public static final String EXCLUSIVE_LOCK_PATH = LOCK_BASE_PATH + "/xlocks";
	
	/** 共享锁路径 */
	public static final String SHARE_LOCK_PATH = LOCK_BASE_PATH + "/slocks";
	
	/** 可重入锁 */
	public static final String RECURSIVE_LOCK_PATH = LOCK_BASE_PATH + "/rlocks";

	/** zk的地址用","隔开 */
	private String zookeeperUrl;
	
	/** zookeeper client */
	private ZkClient zkClient;
	
	/** 分布式锁重试次数 */
	private int retryTimes;
	
	
	//========================================================================================
	// 属性访问器
	//========================================================================================
	public String getZookeeperUrl() {
		return zookeeperUrl;
	}

	public void setZookeeperUrl(String zookeeperUrl) {
		this.zookeeperUrl = zookeeperUrl;
	}

	public int getRetryTimes() {
		// Zero or below is replaced with 3 and stored, so an unset property yields three attempts.
		if (retryTimes <= 0) retryTimes = 3;
		return retryTimes;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

	//========================================================================================
	// 公开方法
	//========================================================================================
	
	@Override
	public String getExclusiveLock(String key) {
		if (!checkClient()) return null;

		String path = EXCLUSIVE_LOCK_PATH + "/" + key;
		
		return tryGetExclusiveLock(path, getRetryTimes());
	}

	/**
	 * 请求排它锁
	 * @param path	锁的路径
	 * @param maxTimes	请求次数
	 * @return
	 */
	private String tryGetExclusiveLock(String path, int maxTimes) {
		// With maxTimes 3, a held lock is tried three times with a 10 ms sleep after each failure,
		// then this call with 0 returns null.
		if (maxTimes <= 0) return null;
		
		maxTimes--;
		
		try{
			// The node holds the acquiring thread's method-name stack as a record of the holder,
			// and ZooKeeper removes it if the session ends.
			zkClient.createEphemeral(path, getStacks());
			return path;
		}catch(ZkNodeExistsException e) {
			try {
				Thread.sleep(10);
				// Only a node-exists failure retries, and any other error returns null at once.
				return tryGetExclusiveLock(path, maxTimes);
			} catch (Exception ex) {
				logger.error("试图在此获取锁失败", ex);
			}
		} catch (Exception e) {
			logger.error("获取交易锁失败：" + e.getMessage(), e);

		} 
		
		return null;
	}
	
	/**
	 * Builds a comma-separated list of method names from the top of the current stack downward,
	 * each followed by a comma.
	 */
	private String getStacks() {
		StackTraceElement[] ss = Thread.currentThread().getStackTrace();
		if (ss != null && ss.length > 0) {
			StringBuffer str = new StringBuffer();
			for (StackTraceElement s : ss) {
				str.append(s.getMethodName());
				str.append(",");
			}
			return str.toString();
		}
		
		return "";
	}

	@Override
	public String getShareLock(String key) {
		if (!checkClient()) return null;

		String path = SHARE_LOCK_PATH + "/" + key + "_";
		
		try {
			// ZooKeeper appends a zero-padded counter after the trailing "_", e.g. key "order"
			// gives a node named like "order_0000000007".
			String p = zkClient.createEphemeralSequential(path, "1");
			String sIndex = p.substring(p.lastIndexOf("_") + 1);
			if (!StringUtils.isNumeric(sIndex)) return p;
			
			int index = Integer.parseInt(sIndex);
			// Sequence 0 is the first node created under the parent, so it has no predecessor.
			if (index == 0) return p;
			
			// 获取前面的节点名称
			// Sequence numbers are shared by all keys under SHARE_LOCK_PATH, so the predecessor is
			// the same key's node with the greatest number below its own. The numbers have the same
			// width, so for one key the names compare as the numbers do.
			String name = p.substring(p.lastIndexOf("/") + 1), prev = null;
			for (String c : zkClient.getChildren(SHARE_LOCK_PATH)) {
				// The lastIndexOf test keeps key "a" from matching nodes of key "a_b", whose last
				// "_" lies further right.
				if (c.lastIndexOf("_") == key.length() && c.startsWith(key) && c.compareTo(name) < 0
						&& (prev == null || c.compareTo(prev) > 0)) prev = c;
			}
			// Without a predecessor, or if it is already gone, the lock is granted.
			if (prev == null) return p;
			final String prevP = SHARE_LOCK_PATH + "/" + prev;
			if (!zkClient.exists(prevP)) return p;
			
			final CountDownLatch latch = new CountDownLatch(1);
			IZkDataListener listener = new IZkDataListener() {
				
				@Override
				public void handleDataDeleted(String dataPath) throws Exception {
					// The listener unsubscribes itself before releasing the latch, so a waiter
					// leaves no subscription behind.
					zkClient.unsubscribeDataChanges(prevP, this);
					latch.countDown();
				}
				
				@Override
				public void handleDataChange(String dataPath, Object data) throws Exception {
				}
			};
			zkClient.subscribeDataChanges(prevP, listener);
			// 订阅前已删除的节点不会再有删除通知
			if (!zkClient.exists(prevP)) listener.handleDataDeleted(prevP);
			
			// No timeout: the thread blocks until the predecessor is deleted, either by release or
			// by the end of its session.
			latch.await();
			
			return p;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return null;
	}

	@Override
	public synchronized String getRecursiveLock(String key, String batch) {
		if (!checkClient()) return null;
		
		String path = RECURSIVE_LOCK_PATH + "/" + key;
		final String batchPath = path + "/batch";
		final String counterPath = path + "/counter";

		try{
			// 建立节点；锁节点可以已存在（持有者的会话结束后只剩它），批次节点才是锁
			zkClient.createPersistent(path, true);
			zkClient.createEphemeral(batchPath, batch);
			// The counter starts at 1, so n acquisitions by one batch need n releases before the
			// nodes are deleted.
			zkClient.createEphemeral(counterPath, 1);
			return path;
		}catch(ZkNodeExistsException e) {
			// With true, readData returns null for a missing batch node, which fails the equals
			// test and leads to waiting.
			String b = zkClient.readData(batchPath, true);
			if (batch.equals(b)) {
				// 相同节点，取得锁
				updateCounter(counterPath, true);
				return path;
			} else {
				// 可重入锁已经被其它请求占有，等待其释放
				final CountDownLatch latch = new CountDownLatch(1);
				// For another batch, this waits until the batch node is gone (releaseLock deletes it,
				// and so does the end of the holder's session), then tries again.
				IZkDataListener listener = new IZkDataListener() {
					
					@Override
					public void handleDataDeleted(String dataPath) throws Exception {
						// The existence recheck matters because this method is also called
						// directly after subscribing, while the node may still be present.
						if (!zkClient.exists(batchPath)) {
							zkClient.unsubscribeDataChanges(batchPath, this);
							latch.countDown();
						}
					}
					
					@Override
					public void handleDataChange(String dataPath, Object data) throws Exception {
					}
				};
				zkClient.subscribeDataChanges(batchPath, listener);

				try {
					// 订阅前已删除的节点不会再有删除通知
					listener.handleDataDeleted(batchPath);
					// 等待时交出本对象的锁，releaseLock 才能执行
					while (latch.getCount() > 0) wait(100);
					// Retries the whole acquisition, and if another waiter wins the race this call
					// waits again.
					return getRecursiveLock(key, batch);
				} catch (Exception e1) {
					logger.error("获取交易锁失败：" + e1.getMessage(), e1);
				}
			}
		} catch (Exception e) {
			logger.error("获取交易锁失败：" + e.getMessage(), e);

		}
		
		return null;
	}

	/**
	 * 更新可重入锁计数器
	 * @param path	路径
	 * @param add	是否增加，true：增加，false：减小
	 */
	private void updateCounter(String path, boolean add) {
		// The stored Integer is unboxed, e.g. 2 after one re-entry, and written back as 3 on add
		// or 1 on release.
		int count = zkClient.readData(path);
		if (add) {
			zkClient.writeData(path, ++count);
		} else {
			zkClient.writeData(path, --count);
		}
	}
	
	@Override
	public synchronized void releaseLock(String lock) {
		if (!checkClient()) return;

		// Paths that are empty or no longer exist are ignored, so a second release of an exclusive
		// lock does nothing.
		if (StringUtils.isEmpty(lock) || !zkClient.exists(lock)) return;
		
		if (lock.startsWith(RECURSIVE_LOCK_PATH)) {
			// 可重入锁
			String counterPath = lock + "/counter";
			// Each release lowers the counter by one, and at 0 the key node and its children are
			// removed, which wakes waiters on the batch node.
			updateCounter(counterPath, false);
			
			int count = zkClient.readData(counterPath);
			if (count == 0) {
				// count为0，删除整个结点
				deletePath(lock);
			}
		} else {
			deletePath(lock);
		}
	
	}

	/**
	 * 删除指定路径以及所有子路径
	 * @param path	路径
	 */
	private void deletePath(String path) {
		// Depth-first, because ZooKeeper refuses to delete a node that still has children.
		List<String> children = zkClient.getChildren(path);
		if (children != null && children.size() > 0) {
			for (String s : children) {
				deletePath(path + "/" + s);
			}
		}
		
		zkClient.delete(path);
	}

	@Override
	public void clear() {
		if (!checkClient()) return;

		// Only exclusive and share locks are released here, and recursive locks are left in place.
		List<String> list = getExclusiveLockKeys();
		if (list != null && list.size() > 0) {
			for (String k : list) {
				String l = EXCLUSIVE_LOCK_PATH + "/" + k;
				releaseLock(l);
			}
		}
		
		list = getShareLockKeys();
		if (list != null && list.size() > 0) {
			for (String k : list) {
				// Child names from getChildren already carry the sequence suffix, so each share
				// node path is rebuilt exactly.
				String l = SHARE_LOCK_PATH + "/" + k;
				releaseLock(l);
			}
		}

	}

	@Override
	public void afterPropertiesSet() throws Exception {
		init();
	}

	/**
	 * Creates the three base paths with their parents so lock nodes can be made directly under
	 * them, and does nothing if no client can be created.
	 */
	public void init() {
		if (checkClient()) {
			if (!zkClient.exists(EXCLUSIVE_LOCK_PATH)) 
				zkClient.createPersistent(EXCLUSIVE_LOCK_PATH, true);
			
			if (!zkClient.exists(SHARE_LOCK_PATH))
				zkClient.createPersistent(SHARE_LOCK_PATH, true);
			
			if (!zkClient.exists(RECURSIVE_LOCK_PATH))
				zkClient.createPersistent(RECURSIVE_LOCK_PATH, true);
		}
	}

	/**
	 * 检查zkClient是否可以使用
	 * @return	标志
	 */
	private boolean checkClient() {
		if (zkClient != null) return true;
		// Without a URL no client is created, and the lock methods that check the client return
		// null or do nothing.
		if (StringUtils.isEmpty(zookeeperUrl)) return false;
		
		try {
			// 5000 is the connection timeout in milliseconds, and a failed connection leaves
			// zkClient null so a later call tries again.
			zkClient = new ZkClient(zookeeperUrl, 5000);
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}

	@Override
	public List<String> getExclusiveLockKeys() {
		// This does not call checkClient, so the client must already exist from init or an earlier
		// call.
		return zkClient.getChildren(EXCLUSIVE_LOCK_PATH);
	}

	@Override
	public List<String> getShareLockKeys() {
		return zkClient.getChildren(SHARE_LOCK_PATH);
	}

}
