/*
 * Serializable combo entry with an optional embedded product; a missing qty decodes as 1, other
 * missing numbers as 0.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ComboItemDto(
    val id: Int = 0,
    val comboId: Int = 0,
    val productId: Int = 0,
    val qty: Int = 1,
    val product: ComboItemProductDto? = null
)
