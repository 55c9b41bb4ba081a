/*
 * Serializable wrapper for a single integer id, which decodes to zero when absent.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class IdResponse(val id: Int = 0)
