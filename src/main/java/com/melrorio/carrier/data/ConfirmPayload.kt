package com.melrorio.carrier.data

import kotlinx.serialization.Serializable

/** A queued delivery confirmation, kept as JSON in the pending action until the sync sends it. */
@Serializable
data class ConfirmPayload(
    val lat: Double? = null,
    val lng: Double? = null,
    val note: String? = null,
    val photoLocalPath: String? = null,
)
