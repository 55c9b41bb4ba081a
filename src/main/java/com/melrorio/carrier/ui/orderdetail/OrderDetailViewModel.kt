/*
 * Exposes one order as a StateFlow that starts at null, and launches accept and start-delivery
 * calls for the same code.
 */
package com.melrorio.carrier.ui.orderdetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.carrier.data.CarrierOrder
import com.melrorio.carrier.data.OrderRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class OrderDetailViewModel(
    private val repo: OrderRepository,
    private val code: String,
) : ViewModel() {
    /**
     * Upstream stays collected for five seconds after the last subscriber leaves, so brief gaps
     * don't restart it.
     */
    val order: StateFlow<CarrierOrder?> = repo.observeOrder(code)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Returns the Job so callers can await or cancel it.
     */
    fun accept(): Job = viewModelScope.launch { repo.accept(code) }

    fun startDelivery(): Job = viewModelScope.launch { repo.startDelivery(code) }
}
