/*
 * Serializable update record; any missing field decodes to its zero, empty or null default.
 */
package com.melrorio.carrier.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val url: String = "",
    val notes: String? = null,
)
