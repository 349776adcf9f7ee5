/*
 * The data of every call that creates or fetches a single order.
 */
package com.cymezo.idphotolite.bean.order

data class OrderResult(val order: Order)
