/*
 * Request body holding only a carrier ID, sent as JSON.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AssignBody(val carrierId: Int)
