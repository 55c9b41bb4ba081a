/*
 * Keeps the API base URL in private SharedPreferences and mirrors it in a StateFlow so observers
 * see changes at once. The flow starts from the stored value or a built-in default. setApiBase and
 * resetApiBase write the preference first and then update the flow, and apiBaseUrl returns a
 * slash-terminated form.
 */
package com.melrorio.carrier.data.settings

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persisted settings. Currently just the API base URL.
 */
class SettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("melrorio_settings", Context.MODE_PRIVATE)

    private val _apiBase = MutableStateFlow(
        prefs.getString(KEY_API_BASE, null) ?: "https://api.courier-service.example"
    )
    val apiBase: StateFlow<String> = _apiBase.asStateFlow()

    // Trimmed base URL, always ending with a slash
    fun apiBaseUrl(): String = _apiBase.value.trim().let { if (it.endsWith("/")) it else "$it/" }

    fun setApiBase(value: String) {
        val trimmed = value.trim()
        // apply() saves in the background, so the flow is updated right away without waiting for
        // the write to finish.
        prefs.edit().putString(KEY_API_BASE, trimmed).apply()
        _apiBase.value = trimmed
    }

    fun resetApiBase() {
        prefs.edit().remove(KEY_API_BASE).apply()
        _apiBase.value = "https://api.courier-service.example"
    }

    companion object {
        private const val KEY_API_BASE = "api_base"
    }
}
