/*
 * Holds one admin user; any missing JSON key decodes to an empty string.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminUserDto(
    val authSubject: String = "",
    val email: String = "",
    val displayName: String = "",
)
