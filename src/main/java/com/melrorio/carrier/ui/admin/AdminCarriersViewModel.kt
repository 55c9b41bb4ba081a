/*
 * Holds the admin carrier screen's state as read-only StateFlows over private mutable ones, all
 * written from coroutines in viewModelScope. Construction calls refresh, which loads carriers and
 * then warehouses while the loading flag is set. create and toggleActive pass a repository call to
 * act, which then reloads only the carrier list. User search results are kept apart, replaced on
 * each search and emptied by clearUserResults. Failures become text in error, except a failed user
 * search, which just empties the results.
 */
package com.melrorio.carrier.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.carrier.data.AdminRepository
import com.melrorio.carrier.data.api.AdminCarrierDto
import com.melrorio.carrier.data.api.AdminUserDto
import com.melrorio.carrier.data.api.WarehouseDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Loads carriers + warehouses; create/toggle. */
class AdminCarriersViewModel(private val repo: AdminRepository) : ViewModel() {

    private val _carriers = MutableStateFlow<List<AdminCarrierDto>>(emptyList())
    val carriers = _carriers.asStateFlow()
    private val _warehouses = MutableStateFlow<List<WarehouseDto>>(emptyList())
    val warehouses = _warehouses.asStateFlow()
    private val _userResults = MutableStateFlow<List<AdminUserDto>>(emptyList())
    val userResults = _userResults.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    init { refresh() }

    fun refresh() {
        // Skips the call while a load is running, so repeated refreshes don't start overlapping
        // loads; act and searchUsers don't check this flag.
        if (_loading.value) return
        _loading.value = true; _error.value = null
        viewModelScope.launch {
            try {
                // Warehouses are fetched only after carriers succeed; if carriers throws, the
                // warehouse list keeps its previous value.
                _carriers.value = repo.carriers()
                _warehouses.value = repo.warehouses()
            } catch (e: Exception) {
                _error.value = "Couldn't load carriers: ${e.message.orEmpty()}"
            } finally {
                _loading.value = false
            }
        }
    }

    fun searchUsers(query: String) {
        viewModelScope.launch {
            // A failed search shows as no results rather than setting error.
            try { _userResults.value = repo.users(query) } catch (e: Exception) { _userResults.value = emptyList() }
        }
    }

    fun clearUserResults() { _userResults.value = emptyList() }

    fun create(authSubject: String, displayName: String, phone: String?, warehouseId: Int?) =
        act { repo.createCarrier(authSubject, displayName, phone, warehouseId) }

    fun toggleActive(id: Int, active: Boolean) = act { repo.setCarrierActive(id, active) }

    /**
     * Runs block, then re-fetches carriers so the list shows the change; warehouses are not
     * reloaded, and a failure in either step sets error without touching loading.
     */
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
                _carriers.value = repo.carriers()
            } catch (e: Exception) {
                _error.value = "Action failed: ${e.message.orEmpty()}"
            }
        }
    }
}
