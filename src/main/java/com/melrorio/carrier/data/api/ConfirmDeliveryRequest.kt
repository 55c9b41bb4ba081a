/*
 * Serializable payload whose coordinates, photo and signature URLs and note are all optional, each
 * defaulting to null.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmDeliveryRequest(
    val lat: Double? = null,
    val lng: Double? = null,
    val photoUrl: String? = null,
    val signatureUrl: String? = null,
    val note: String? = null,
)
