package com.obvedex.framework.util.lock;

import java.util.List;

/**
 * 锁接口
 */
public interface Lock<T> {

	/**
	 * 获取独占锁
	 * @param key	指定资源的键
	 * @return	锁
	 */
	public T getExclusiveLock(String key);
	
	/**
	 * 获取共享锁
	 * @param key	指定资源的键
	 * @return	锁
	 */
	public T getShareLock(String key);

	/**
	 * 获取可重入锁
	 * @param key	指定资源的键
	 * @param batch	批号
	 * 	可重入锁采用批号来识别是否有相同的锁，如果有，获取该锁
	 * @return	锁
	 */
	public T getRecursiveLock(String key, String batch);
	
	/**
	 * 释放锁
	 * @param lock	指定的锁
	 */
	public void releaseLock(T lock);
	
	/**
	 * 清空所有锁
	 */
	public void clear();
	
	/**
	 * 初始化
	 */
	public void init();

	/**
	 * 获取独占锁的所有key
	 * @return
	 */
	public List<String> getExclusiveLockKeys();

	/**
	 * 获取共享锁的所有key
	 * @return
	 */
	public List<String> getShareLockKeys();

}
