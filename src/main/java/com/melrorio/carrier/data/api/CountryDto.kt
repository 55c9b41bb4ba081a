/*
 * Serializable country record: the integer id is required, and absent text fields decode as empty
 * strings.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CountryDto(
    val id: Int,
    val iso2: String = "",
    val nameEs: String = "",
    val nameEn: String = "",
)
