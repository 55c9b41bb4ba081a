/*
 * Decoded city record: id must be present, while other missing fields fall back to defaults.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CityDto(
    val id: Int,
    val name: String = "",
    val leadTimeDays: Int = 0,
    val regionName: String? = null,
)
