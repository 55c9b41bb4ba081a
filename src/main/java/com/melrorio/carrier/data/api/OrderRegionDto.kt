/*
 * Serializable region carrying one optional name that decodes as null when absent.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class OrderRegionDto(val name: String? = null)
