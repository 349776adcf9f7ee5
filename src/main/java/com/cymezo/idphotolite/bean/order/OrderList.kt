/*
 * The getOrders data; MainActivity shows this list in the order it is received.
 */
package com.cymezo.idphotolite.bean.order

data class OrderList(val orders: List<Order>)
