package com.cymezo.idphotolite.bean.order

/** The version from which the server wants a user name before an order; null or empty: never. */
data class Version(val version: String?)
