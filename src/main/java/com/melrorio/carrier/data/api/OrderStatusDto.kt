/*
 * Serializable status pair; a missing status decodes as 0, which is Pending's code.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class OrderStatusDto(
    val code: String? = null,
    val status: Int = 0,
)
