package com.melrorio.carrier.data.api

/**
 * Order status identified by its integer code; unmatched codes map to [Unknown].
 */
enum class OrderStatus(val code: Int, val label: String) {
    Pending(0, "Pending"),
    Paid(1, "Paid"),
    Preparing(2, "Preparing"),
    OutForDelivery(3, "Out for delivery"),
    Delivered(4, "Delivered"),
    Cancelled(5, "Cancelled"),
    Failed(6, "Failed"),
    Unknown(-1, "Unknown");

    companion object {
        /**
         * Any code outside 0..6, including -1, resolves to Unknown, so callers never get null.
         */
        fun fromCode(c: Int): OrderStatus = entries.firstOrNull { it.code == c } ?: Unknown
    }
}
