package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/** One line of an order. */
@Serializable
data class OrderItemDto(
    val snapshotNameEs: String? = null,
    val snapshotNameEn: String? = null,
    val qty: Int = 1,
)
