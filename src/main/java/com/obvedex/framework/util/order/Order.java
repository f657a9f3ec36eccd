/*
 * Contract for handing out sequence numbers per order type.
 */
package com.obvedex.framework.util.order;

/**
 * redis计数器，
 * 	实现各种场景的订单生成
 */
public interface Order {

	Long getOrder(String orderType);
}
