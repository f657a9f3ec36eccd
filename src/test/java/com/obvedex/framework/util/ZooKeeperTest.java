/*
 * Exercises ZKUtils, the layered ZooKeeper configuration sources, the Spring placeholder
 * configurer, ZooKeeperLock and ZookeeperOrder against the embedded server from TestServers.
 * start() must run first, because it writes every configuration node before any source reads them,
 * and all tests share its client, url and pool. Lock tests hand calls that should block to the
 * pool, then use short sleeps and Future.isDone to show a caller is still waiting.
 */
package com.obvedex.framework.util;

import static org.junit.Assert.*;

import com.obvedex.framework.util.configure.ZKUtils;
import com.obvedex.framework.util.configure.ZookeeperPlaceholderConfigurer;
import com.obvedex.framework.util.configure.ZookeeperPropertySource;
import com.obvedex.framework.util.configure.ZookeeperPropertySourceSupport;
import com.obvedex.framework.util.lock.zookeeper.ZooKeeperLock;
import com.obvedex.framework.util.order.zk.ZookeeperOrder;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;

/** 真实 ZooKeeper 上的节点、配置、锁和订单号 */
public class ZooKeeperTest {

	/**
	 * Each child of this root is a layer such as common, app8 or app8_2, holding one node per key.
	 */
	static final String CONF = ZookeeperPropertySourceSupport.ZK_CONFIG_ROOT_PATH;

	static String url;

	static ZKUtils zk;

	/**
	 * Runs lock calls that are expected to block; stop() interrupts any still waiting.
	 */
	static ExecutorService pool = Executors.newCachedThreadPool();

	@BeforeClass
	public static void start() throws Exception {
		url = TestServers.zooKeeper();
		zk = new ZKUtils(url);
		// 配置在第一次读取前全部写好：common，app，app_1.0（zookeeper.properties 中的应用）
		put(CONF + "/common/k1", "common");
		put(CONF + "/common/k2", "common");
		// app8 overrides k2 from common, and app8_2 overrides k3 from app8, so each layer wins for
		// exactly one key.
		put(CONF + "/app8/k2", "app");
		put(CONF + "/app8/k3", "app");
		put(CONF + "/app8_2/k3", "version");
		zk.createPersistentPath(CONF + "/app8/empty");
		put(CONF + "/app/zkKey", "fromZk");
		put(CONF + "/app_1.0/both", "zkVersion");
		// A node with no data: the layered source lists such a node as a key, but
		// PropertiesUtils.getKeys leaves it out.
		zk.createPersistentPath(CONF + "/app/emptyKey");
	}

	/**
	 * Creates the node and any parents, then writes the value, so an existing node is overwritten.
	 */
	static void put(String path, String value) {
		zk.createPersistentPath(path);
		zk.setData(path, value);
	}

	@AfterClass
	public static void stop() {
		zk.closeClient();
		pool.shutdownNow();
	}

	@Test
	public void zkNodes() throws Exception {
		// A path without a leading slash is accepted, and creating an existing path still returns
		// 1, whereas createPersistent on an existing node returns 0.
		assertEquals(1, zk.createPersistentPath("t7/a/b"));
		assertEquals(1, zk.createPersistentPath("t7/a/b"));
		assertTrue(zk.exists("/t7/a/b"));
		assertEquals(1, zk.createPersistent("/t7/d", "v"));
		assertEquals("v", zk.getData("/t7/d"));
		// A missing node reads as null rather than throwing.
		assertNull(zk.getData("/t7/none"));
		assertEquals(0, zk.createPersistent("/t7/d", "again"));

		final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		IZkChildListener cl = (parent, children) -> heard.add("children " + children.size());
		IZkDataListener dl = new IZkDataListener() {
			public void handleDataChange(String path, Object data) throws Exception {
				heard.add("data " + new String((byte[]) data, "UTF-8"));
			}

			public void handleDataDeleted(String path) {
			}
		};
		zk.listenChildChange("/t7", cl);
		zk.listenChildDataChange("/t7/d", dl);
		zk.createPersistentPath("/t7/c");
		// /t7 now holds a, d and c, so the child listener reports size 3.
		assertEquals("children 3", heard.poll(5, TimeUnit.SECONDS));
		// The value 5 is stored as bytes that decode as UTF-8 to the text 5.
		assertEquals(1, zk.setData("/t7/d", 5));
		assertEquals("data 5", heard.poll(5, TimeUnit.SECONDS));
		assertEquals("5", zk.getData("/t7/d"));
		zk.removeListener("/t7", cl);
		zk.removeDataListener("/t7/d", dl);
		zk.createPersistentPath("/t7/c2");
		zk.setData("/t7/d", 6);
		// With both listeners removed, neither the new child nor the new data is heard within half
		// a second.
		assertNull(heard.poll(500, TimeUnit.MILLISECONDS));

		// A second session owns the ephemeral nodes, so closing it deletes them while the
		// persistent parent /t7s stays.
		ZKUtils other = new ZKUtils(url);
		assertEquals(1, other.createEphemeralPath("t7/e"));
		assertEquals(1, other.createEphemeralPath("t7/e"));
		assertEquals(1, other.createEphemeral("/t7/f", "x"));
		assertEquals(1, other.createEphemeralPath("/t7s/u1"));
		List<String> children = zk.getChildren("/t7");
		Collections.sort(children);
		assertEquals("[a, c, c2, d, e, f]", children.toString());
		other.closeClient();
		assertFalse(zk.exists("/t7/e"));
		assertFalse(zk.exists("/t7/f"));
		assertFalse(zk.exists("/t7s/u1"));
		assertTrue(zk.exists("/t7s"));

		// Deleting /t7/a also removes its child b.
		assertEquals(1, zk.deletePath("/t7/a"));
		assertFalse(zk.exists("/t7/a/b"));
	}

	@Test
	public void configurationLayers() {
		// Keys resolve through common, then app8, then app8_2 (version 2), each later layer
		// overriding earlier ones.
		ZookeeperPropertySourceSupport s = new ZookeeperPropertySourceSupport("app8", "2", url);
		assertEquals("common", s.getProperty("k1"));
		assertEquals("app", s.getProperty("k2"));
		assertEquals("version", s.getProperty("k3"));
		assertTrue(s.getKeys().contains("empty"));
		s.close();
		// An empty app name or a null url gives no keys rather than an error.
		assertTrue(new ZookeeperPropertySourceSupport("", "2", url).getKeys().isEmpty());
		assertTrue(new ZookeeperPropertySourceSupport("app8", "2", null).getKeys().isEmpty());
	}

	@Test
	public void propertySource() {
		// Null app, version and url fall back to zookeeper.properties, whose app is app at version
		// 1.0.
		assertEquals("fromZk", new ZookeeperPropertySource("zk", new ZookeeperPropertySourceSupport(null, null, null)).getProperty("zkKey"));
		assertEquals("zkVersion", PropertiesUtils.getProperty("both"));
		assertTrue(PropertiesUtils.getKeys().contains("k1"));
		assertFalse(PropertiesUtils.getKeys().contains("emptyKey"));
	}

	public static class Holder {
		public String a, b, c;

		public void setA(String a) {
			this.a = a;
		}

		public void setB(String b) {
			this.b = b;
		}

		public void setC(String c) {
			this.c = c;
		}
	}

	/**
	 * Gives local a value of env in the environment and local in the configurer's own properties;
	 * zkKey exists only in ZooKeeper and localOnly only locally; localOverride picks which local
	 * value wins.
	 */
	GenericApplicationContext placeholders(boolean localOverride) {
		GenericApplicationContext ctx = new GenericApplicationContext();
		ctx.getEnvironment().getPropertySources()
				.addFirst(new MapPropertySource("test", Collections.singletonMap("local", (Object) "env")));
		Properties local = new Properties();
		local.setProperty("local", "local");
		local.setProperty("localOnly", "localOnly");
		RootBeanDefinition configurer = new RootBeanDefinition(ZookeeperPlaceholderConfigurer.class);
		configurer.getPropertyValues().add("properties", local).add("localOverride", localOverride);
		ctx.registerBeanDefinition("configurer", configurer);
		RootBeanDefinition holder = new RootBeanDefinition(Holder.class);
		holder.getPropertyValues().add("a", "${zkKey}").add("b", "${localOnly}").add("c", "${local}");
		ctx.registerBeanDefinition("holder", holder);
		ctx.refresh();
		return ctx;
	}

	@Test
	public void placeholders() {
		try {
			// Before it has processed a bean factory, the configurer has no applied sources and
			// throws.
			new ZookeeperPlaceholderConfigurer().getAppliedPropertySources();
			fail();
		} catch (IllegalStateException expected) {
		}
		GenericApplicationContext ctx = placeholders(false);
		Holder h = ctx.getBean(Holder.class);
		assertEquals("fromZk", h.a);
		assertEquals("localOnly", h.b);
		// Without localOverride the environment beats local properties; with it, the local value
		// wins.
		assertEquals("env", h.c);
		ZookeeperPlaceholderConfigurer configurer = ctx.getBean(ZookeeperPlaceholderConfigurer.class);
		assertEquals("fromZk", configurer.getValue("zkKey"));
		assertTrue(configurer.getAppliedPropertySources().contains("localProperties"));
		assertEquals("local", placeholders(true).getBean(Holder.class).c);
	}

	/**
	 * Each call builds and initialises a separate lock instance, so a test can contend from a
	 * second one.
	 */
	ZooKeeperLock lock() {
		ZooKeeperLock lock = new ZooKeeperLock();
		lock.setZookeeperUrl(url);
		lock.init();
		return lock;
	}

	@Test
	public void exclusiveAndShareLocks() throws Exception {
		final ZooKeeperLock lock = lock();
		String x = lock.getExclusiveLock("x");
		assertEquals(ZooKeeperLock.EXCLUSIVE_LOCK_PATH + "/x", x);
		// A second exclusive attempt on a held key returns null instead of waiting.
		assertNull(lock.getExclusiveLock("x"));
		lock.releaseLock(x);
		assertNotNull(x = lock.getExclusiveLock("x"));

		String s1 = lock.getShareLock("s");
		assertNotNull(lock.getShareLock("t"));
		// A share lock on key s blocks while s is held, though the different key t was granted at
		// once.
		Future<String> s2 = pool.submit(() -> lock.getShareLock("s"));
		Thread.sleep(300);
		assertFalse(s2.isDone());
		lock.releaseLock(s1);
		assertNotNull(s2.get(5, TimeUnit.SECONDS));

		// clear drops every held lock, after which x can be taken again.
		lock.clear();
		assertFalse(lock.getExclusiveLockKeys().contains("x"));
		assertTrue(lock.getShareLockKeys().isEmpty());
		assertNotNull(lock.getExclusiveLock("x"));
	}

	@Test
	public void recursiveLock() throws Exception {
		final ZooKeeperLock lock = lock();
		String r = lock.getRecursiveLock("r", "b1");
		// The same batch re-enters and gets the same path; the hold is counted, so the other
		// instance's batch b2 waits until the second release.
		assertEquals(r, lock.getRecursiveLock("r", "b1"));
		Future<String> other = pool.submit((Callable<String>) () -> lock().getRecursiveLock("r", "b2"));
		lock.releaseLock(r);
		Thread.sleep(300);
		assertFalse(other.isDone());
		lock.releaseLock(r);
		assertEquals(r, other.get(5, TimeUnit.SECONDS));

		// 同一对象上等待的线程不挡住 releaseLock
		final String r2 = lock.getRecursiveLock("r2", "b1");
		Future<String> same = pool.submit((Callable<String>) () -> lock.getRecursiveLock("r2", "b2"));
		Thread.sleep(300);
		// Release comes from another thread while a pool thread waits inside getRecursiveLock on
		// the same instance, and must not be held up by it.
		pool.submit(() -> lock.releaseLock(r2)).get(5, TimeUnit.SECONDS);
		assertEquals(r2, same.get(5, TimeUnit.SECONDS));

		// 持有者的会话结束后只剩锁节点：等待者接着取得锁
		ZkClient holder = new ZkClient(url, 5000);
		// A holder from another session: a persistent lock node with an ephemeral batch child
		// whose data is b0.
		String h = ZooKeeperLock.RECURSIVE_LOCK_PATH + "/h";
		holder.createPersistent(h, true);
		holder.createEphemeral(h + "/batch", "b0");
		Future<String> next = pool.submit((Callable<String>) () -> lock.getRecursiveLock("h", "b1"));
		Thread.sleep(300);
		assertFalse(next.isDone());
		// Closing that session drops the ephemeral child, and the waiter then takes the lock and
		// returns the lock node path.
		holder.close();
		assertEquals(h, next.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void zookeeperOrder() {
		ZookeeperOrder order = new ZookeeperOrder();
		order.setZookeeperUrl(url);
		order.setLock(lock());
		// Each key counts from 1 on its own, so k2 starts at 1 after k1 reaches 3.
		assertEquals(Long.valueOf(1), order.getOrder("k1"));
		assertEquals(Long.valueOf(2), order.getOrder("k1"));
		assertEquals(Long.valueOf(3), order.getOrder("k1"));
		assertEquals(Long.valueOf(1), order.getOrder("k2"));
	}
}
