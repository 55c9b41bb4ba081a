/*
 * Serializable city record with an optional name and nested region.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/**
 * Null defaults let kotlinx decoding accept input missing either field.
 */
@Serializable
data class OrderCityDto(
    val name: String? = null,
    val region: OrderRegionDto? = null,
)
