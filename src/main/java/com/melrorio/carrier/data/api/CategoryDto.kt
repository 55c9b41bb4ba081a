/*
 * Serializable category record where only id is required; missing fields decode to empty strings,
 * null or zero.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CategoryDto(
    val id: Int,
    val slug: String = "",
    val nameEs: String = "",
    val nameEn: String = "",
    val parentId: Int? = null,
    val productCount: Int = 0,
)
