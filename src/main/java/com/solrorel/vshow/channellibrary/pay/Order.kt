/*
 * Holds the identifiers of one consumed purchase, which are passed to the pay callback on success.
 */
package com.solrorel.vshow.channellibrary.pay

data class Order(
        /**
         * 购买了哪个商品
         */
        val purchaseId: String,
        /**
         * 商品令牌 Token
         */
        val purchaseToken: String,
        /**
         * 订单 ID
         */
        val orderId: String
)
