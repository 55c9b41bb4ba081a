/*
 * Serializable inventory list holding a threshold, a count and the item records.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class InventoryListDto(
    val threshold: Int = 0,
    val count: Int = 0,
    val items: List<InventoryItemDto> = emptyList(),
)
