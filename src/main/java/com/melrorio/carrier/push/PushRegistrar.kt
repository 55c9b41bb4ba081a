/*
 * Keeps the FCM token in private preferences and sends it to the backend's registerDevice call
 * from the app-wide coroutine scope. Both public entry points only launch registerIfPossible. That
 * method needs a signed-in session and uses the stored token before asking Firebase. A successful
 * call marks the token registered, and a token refresh resets that flag to false.
 */
package com.melrorio.carrier.push

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.melrorio.carrier.AppContainer
import com.melrorio.carrier.CarrierApp
import com.melrorio.carrier.data.api.RegisterDeviceRequest
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Registers the FCM device token with the backend so the courier receives
 * new-order push notifications. Persists the token locally and registers it
 * while a session exists.
 */
class PushRegistrar(context: Context) {

    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences("melrorio_push", Context.MODE_PRIVATE)

    /**
     * The application context must be a CarrierApp; any other Application makes this cast throw.
     */
    private val container: AppContainer get() = (appContext as CarrierApp).container

    /** Called by [CarrierMessagingService.onNewToken] when FCM rotates the token. */
    fun onTokenRefreshed(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).putBoolean(KEY_REGISTERED, false).apply()
        container.appScope.launch { registerIfPossible() }
    }

    /** Fetches the current token and registers it. */
    fun ensureRegistered() {
        container.appScope.launch { registerIfPossible() }
    }

    private suspend fun registerIfPossible() {
        // Without a session nothing is sent, but a refreshed token stays stored for a later
        // ensureRegistered call.
        if (!container.authManager.isAuthorized.value) return
        val token = currentToken() ?: return
        try {
            container.apiClient.api()
                .registerDevice(RegisterDeviceRequest(fcmToken = token, platform = "android"))
            prefs.edit().putString(KEY_TOKEN, token).putBoolean(KEY_REGISTERED, true).apply()
        } catch (e: Exception) {
            // Failures are only logged. The flag stays false, and nothing here retries.
            Log.w(TAG, "device register failed", e)
        }
    }

    private suspend fun currentToken(): String? {
        val stored = prefs.getString(KEY_TOKEN, null)
        // A stored token skips the Firebase lookup. A token fetched from Firebase is saved only
        // after registration succeeds.
        if (stored != null) return stored
        return suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener {
                    Log.w(TAG, "fetch FCM token failed", it)
                    cont.resume(null)
                }
        }
    }

    companion object {
        private const val KEY_TOKEN = "fcm_token"
        private const val KEY_REGISTERED = "registered"
        private const val TAG = "PushRegistrar"
    }
}
