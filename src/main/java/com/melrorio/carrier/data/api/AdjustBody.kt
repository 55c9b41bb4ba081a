/*
 * Request body for AdminApi.adjust; only note may be omitted, and it then defaults to null.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AdjustBody(val productId: Int, val delta: Int, val reason: String, val note: String? = null)
