/*
 * Drives delivery confirmation for one order code. Capturing a photo starts a location lookup, and
 * submit sends the note, coordinates and photo path to the repository, then calls back. Every
 * change replaces the single StateFlow value through copy.
 */
package com.melrorio.carrier.ui.confirm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.carrier.data.ConfirmPayload
import com.melrorio.carrier.data.OrderRepository
import com.melrorio.carrier.location.LocationProvider
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ConfirmViewModel(
    private val repo: OrderRepository,
    private val location: LocationProvider,
    private val code: String,
) : ViewModel() {
    private val _state = MutableStateFlow(ConfirmUiState())
    val state: StateFlow<ConfirmUiState> = _state.asStateFlow()

    fun onPhotoCaptured(file: File) {
        _state.value = _state.value.copy(photo = file)
        fetchLocation()
    }

    fun retake() {
        _state.value = _state.value.copy(photo = null)
    }

    fun setNote(value: String) {
        _state.value = _state.value.copy(note = value)
    }

    fun fetchLocation() {
        // Ignores the call while a lookup is running, so lookups never overlap.
        if (_state.value.locating) return
        _state.value = _state.value.copy(locating = true)
        viewModelScope.launch {
            val coords = location.current()
            // A null result clears any earlier coordinates instead of keeping them.
            _state.value = _state.value.copy(
                lat = coords?.first,
                lng = coords?.second,
                locating = false,
            )
        }
    }

    fun submit(onDone: () -> Unit) {
        // The snapshot is taken before launch, so edits made after tapping submit are not sent.
        val s = _state.value
        if (s.submitting) return
        _state.value = s.copy(submitting = true)
        viewModelScope.launch {
            repo.confirmDelivery(
                code,
                ConfirmPayload(s.lat, s.lng, s.note.takeIf { it.isNotBlank() }, s.photo?.absolutePath),
            )
            onDone()
        }
    }
}
