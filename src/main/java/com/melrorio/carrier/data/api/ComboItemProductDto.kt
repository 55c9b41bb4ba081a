/*
 * Serializable product summary nested in combo items; missing fields decode to zero or empty
 * strings.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ComboItemProductDto(
    val id: Int = 0,
    val sku: String = "",
    val nameEs: String = "",
    val nameEn: String = ""
)
