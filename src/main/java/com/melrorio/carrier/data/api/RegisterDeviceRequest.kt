/*
 * Serializable request body carrying a push token, with platform defaulting to "android".
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceRequest(
    val fcmToken: String,
    val platform: String? = "android",
)
