/*
 * Serializable status and count pair; missing fields decode as zero.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class StatusCountDto(
    val status: Int = 0,
    val count: Int = 0,
)
