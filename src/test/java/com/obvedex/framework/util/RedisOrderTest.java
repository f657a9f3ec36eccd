/*
 * Starts a local redis-server process on the port from /redis.properties, with no snapshots or
 * append-only file, and checks RedisOrder's counters. It checks that counting is per type and per
 * key in database 1, that counting continues after RedisOrder's connection is closed, and that
 * numbers stay unique when one instance is shared across threads. The redis-server binary must be
 * on the PATH.
 */
package com.obvedex.framework.util;

import static org.junit.Assert.*;

import com.obvedex.framework.util.order.redis.RedisOrder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Debian 的 redis-server 上的订单号 */
public class RedisOrderTest {

	static Process redis;

	@BeforeClass
	public static void start() throws Exception {
		Properties prop = PropertiesUtils.loadProperties("/redis.properties");
		redis = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", prop.getProperty("port"), "--save", "",
				"--appendonly", "no", "--loglevel", "warning").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
		// Polls up to 100 × 100 ms until a connection succeeds. Each attempt flushes the order
		// database, so every counter starts empty and the first number is 1.
		for (int i = 0; i < 100; i++) {
			try {
				Jedis jedis = JedisUtils.getJedis(RedisOrder.ORDER_REDIS_DATABASE);
				jedis.flushDB();
				jedis.close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		fail("redis-server did not start");
	}

	@AfterClass
	public static void stop() {
		// Kills the server process; nothing is saved.
		redis.destroy();
	}

	@Test
	public void ordersPerTypeInDatabaseOne() throws Exception {
		RedisOrder order = new RedisOrder();
		assertEquals(Long.valueOf(1), order.getOrder("a"));
		assertEquals(Long.valueOf(2), order.getOrder("a"));
		assertEquals(Long.valueOf(1), order.getOrder("b"));

		// RedisOrder's private connection is closed through reflection. The next call must still
		// return 3, so it recovers from a closed connection.
		Field field = RedisOrder.class.getDeclaredField("jedis");
		field.setAccessible(true);
		((Jedis) field.get(order)).close();
		assertEquals(Long.valueOf(3), order.getOrder("a"));

		Jedis jedis = JedisUtils.getJedis(1);
		// The counter is stored as text under the key prefix plus the type, in database 1. The
		// check of database 0 shows it is not stored there.
		assertEquals("3", jedis.get(RedisOrder.ORDER_REDIS_KEY_PRE + "a"));
		jedis.select(0);
		assertNull(jedis.get(RedisOrder.ORDER_REDIS_KEY_PRE + "a"));
		jedis.close();

		// 多个线程共用一个取号对象
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Long>> futures = new ArrayList<Future<Long>>();
		for (int i = 0; i < 200; i++) {
			futures.add(pool.submit(() -> order.getOrder("c")));
		}
		Set<Long> numbers = new HashSet<Long>();
		for (Future<Long> f : futures) {
			numbers.add(f.get(10, TimeUnit.SECONDS));
		}
		pool.shutdown();
		assertEquals(200, numbers.size());
	}
}
