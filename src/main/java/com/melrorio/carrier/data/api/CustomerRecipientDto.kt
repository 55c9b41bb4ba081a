/*
 * Holds one customer recipient as a kotlinx.serialization record, giving its city both as a
 * numeric id and as optional names.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; missing text fields become empty strings and a missing cityId
 * becomes zero.
 */
@Serializable
data class CustomerRecipientDto(
    val id: Int,
    val fullName: String = "",
    val phone: String = "",
    val nationalId: String? = null,
    val addressLine: String = "",
    val notes: String? = null,
    val cityId: Int = 0,
    val cityName: String? = null,
    val regionName: String? = null,
    val country: String? = null,
)
