/*
 * Serializable wrapper around a single required url string field.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(val url: String)
