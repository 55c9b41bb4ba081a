/*
 * Holds the admin inventory screen state (item list, low-stock filter, loading flag, error text),
 * each exposed read-only as a StateFlow. Construction starts the first load, and changing the
 * filter, restocking or adjusting each lead to a reload. All network work runs in viewModelScope,
 * so it is cancelled when the ViewModel is cleared.
 */
package com.melrorio.carrier.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melrorio.carrier.data.AdminRepository
import com.melrorio.carrier.data.api.InventoryItemDto

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AdminInventoryViewModel(private val repo: AdminRepository) : ViewModel() {

    private val _items = MutableStateFlow<List<InventoryItemDto>>(emptyList())
    val items: StateFlow<List<InventoryItemDto>> = _items.asStateFlow()

    /**
     * The filter is read when a load starts and compared again when it ends, to detect changes
     * made mid-request.
     */
    private val _lowOnly = MutableStateFlow(false)
    val lowOnly: StateFlow<Boolean> = _lowOnly.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        refresh()
    }

    fun setLowOnly(value: Boolean) {
        _lowOnly.value = value
        refresh()
    }

    fun refresh() {
        // Only one load runs at a time; a call made while one is still in flight returns without
        // reloading, and that load reloads at its end if the filter changed meanwhile.
        if (_loading.value) return
        _loading.value = true
        _error.value = null
        viewModelScope.launch {
            val low = _lowOnly.value
            try {
                // The filter is sent only as true or null, so clearing it sends no lowStock value
                // at all.
                val res = repo.inventory(lowStock = if (low) true else null)
                // If the filter changed mid-request, the result is dropped. For example, a load
                // started with false that returns after the filter became true leaves the list as
                // it was, and the finally block reloads with true.
                if (low == _lowOnly.value) _items.value = res.items
            } catch (e: Exception) {
                _error.value = "Couldn't load inventory: ${e.message.orEmpty()}"
            } finally {
                _loading.value = false
                if (low != _lowOnly.value) refresh()
            }
        }
    }

    fun restock(productId: Int, qty: Int, note: String?) = act {
        repo.restock(productId, qty, note)
    }

    fun adjust(productId: Int, delta: Int, reason: String, note: String?) = act {
        repo.adjust(productId, delta, reason, note)
    }

    /**
     * After the action succeeds, the list is reloaded with the current filter. The loading flag is
     * not set here, so this can overlap a refresh, and whichever finishes last sets the list.
     */
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
                val res = repo.inventory(lowStock = if (_lowOnly.value) true else null)
                _items.value = res.items
            } catch (e: Exception) {
                _error.value = "Action failed: ${e.message.orEmpty()}"
            }
        }
    }
}
