/*
 * Counts order numbers per type with Redis INCR on the key ORDER_REDIS_KEY_ plus orderType. The
 * first call for "PAY" returns 1 and the next returns 2, because INCR treats a missing key as 0.
 */
package com.obvedex.framework.util.order.redis;

import com.obvedex.framework.util.JedisUtils;
import com.obvedex.framework.util.order.Order;

import redis.clients.jedis.Jedis;

public class RedisOrder implements Order{

	public final static  Integer ORDER_REDIS_DATABASE = 1;
	
	public final static  String  ORDER_REDIS_KEY_PRE  = "ORDER_REDIS_KEY_";
	
	private Jedis jedis;
	
	/** 各线程共用一个Jedis连接，逐个取号 */
	@Override
	public synchronized Long getOrder(String orderType) {
		checkJedis();
		String key = ORDER_REDIS_KEY_PRE + orderType;
		return jedis.incr(key);
	}
	
	/**
	 * Replaces the connection when it is missing or dropped, so one lost connection does not stop
	 * later calls.
	 */
	private void checkJedis(){
		if(jedis == null || !jedis.isConnected()){
			jedis = JedisUtils.getJedis(ORDER_REDIS_DATABASE);
			jedis.connect();
		}
	}

}
