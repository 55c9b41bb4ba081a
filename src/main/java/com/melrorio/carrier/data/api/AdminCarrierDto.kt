/*
 * Holds one carrier record's fields for encoding and decoding with kotlinx.serialization.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts a payload that leaves out any field; an absent
 * active reads as true.
 */
@Serializable
data class AdminCarrierDto(
    val id: Int = 0,
    val authSubject: String = "",
    val displayName: String = "",
    val phone: String? = null,
    val warehouseId: Int? = null,
    val active: Boolean = true,
    val createdAt: String? = null
)
