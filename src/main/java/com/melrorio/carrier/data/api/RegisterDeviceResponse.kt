/*
 * Serializable reply whose registered flag decodes as false when the field is absent.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceResponse(val registered: Boolean = false)
