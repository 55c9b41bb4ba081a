/*
 * Keeps the admin order screen's state in read-only flows: orders, active carriers, a loading flag
 * and an error message, all filled from the repository. A load starts on construction; assign and
 * cancel each send one change, then reload only the orders.
 */
package com.melrorio.carrier.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.carrier.data.AdminRepository
import com.melrorio.carrier.data.api.AdminCarrierDto
import com.melrorio.carrier.data.api.AdminOrderDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AdminOrdersViewModel(private val repo: AdminRepository) : ViewModel() {
    private val _orders = MutableStateFlow<List<AdminOrderDto>>(emptyList())
    val orders: StateFlow<List<AdminOrderDto>> = _orders.asStateFlow()
    private val _carriers = MutableStateFlow<List<AdminCarrierDto>>(emptyList())
    val carriers: StateFlow<List<AdminCarrierDto>> = _carriers.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        // A call made while a load is running is dropped rather than started alongside it.
        if (_loading.value) return
        _loading.value = true
        _error.value = null
        viewModelScope.launch {
            try {
                _orders.value = repo.orders()
                // Orders are stored before carriers are fetched, so if the carrier call fails the
                // new orders stay beside the old carrier list and an error is shown.
                _carriers.value = repo.carriers().filter { it.active }
            } catch (e: Exception) {
                _error.value = "Couldn't load orders: ${e.message.orEmpty()}"
            } finally {
                _loading.value = false
            }
        }
    }

    fun assign(code: String, carrierId: Int) {
        act { repo.assign(code, carrierId) }
    }

    fun cancel(code: String) {
        act { repo.cancel(code) }
    }

    // Runs the action, then reloads the order list.
    private fun act(block: suspend () -> Unit) {
        // Unlike refresh, this neither sets the loading flag nor clears an earlier error.
        viewModelScope.launch {
            try {
                block()
                _orders.value = repo.orders()
            } catch (e: Exception) {
                // Failures of the action and of the reload both land here, so the message does not
                // tell which one failed.
                _error.value = "Action failed: ${e.message.orEmpty()}"
            }
        }
    }
}
