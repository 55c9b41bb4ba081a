/*
 * Backs the admin home screen: stats, a loading flag and an error message are StateFlows, and
 * stats load on construction and on each refresh. The email comes from authManager, and logout
 * delegates to it.
 */
package com.melrorio.carrier.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.carrier.auth.AuthManager
import com.melrorio.carrier.data.AdminRepository
import com.melrorio.carrier.data.api.AdminStatsDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AdminHomeViewModel(private val repo: AdminRepository, private val authManager: AuthManager) : ViewModel() {

    private val _stats = MutableStateFlow<AdminStatsDto?>(null)
    val stats = _stats.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    /**
     * Read once when the view model is built, so later sign-in changes don't update it.
     */
    val email = authManager.email()

    init { refresh() }

    fun refresh() {
        // Returns early while a load is running, so refresh keeps at most one stats request in
        // flight; on failure the previous stats stay visible.
        if (_loading.value) return
        _loading.value = true; _error.value = null
        viewModelScope.launch {
            try {
                _stats.value = repo.stats()
            } catch (e: Exception) {
                _error.value = "Couldn't load stats: ${e.message.orEmpty()}"
            } finally {
                _loading.value = false
            }
        }
    }

    fun logout() { authManager.logout() }
}
