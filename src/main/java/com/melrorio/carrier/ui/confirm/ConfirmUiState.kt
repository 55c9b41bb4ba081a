/*
 * Immutable confirm-screen state; a null photo or coordinate means none captured or found yet.
 */
package com.melrorio.carrier.ui.confirm

import java.io.File

data class ConfirmUiState(
    val photo: File? = null,
    val note: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val locating: Boolean = false,
    val submitting: Boolean = false,
)
