/*
 * Serializable warehouse record; every field has a default, so absent JSON keys still decode.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class WarehouseDto(
    val id: Int = 0,
    val name: String = "",
    val partnerCode: String? = null,
    val active: Boolean = true,
)
