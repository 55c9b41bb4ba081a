/*
 * Creates the app's shared services on first access and wires their dependencies by hand. Reading
 * one property builds everything it needs first: for example, orderRepository creates apiClient,
 * which creates settingsStore and authManager, and it also opens the database. Kotlin's default
 * lazy is synchronized, so each service is built once even if two threads reach it at the same
 * time.
 */
package com.melrorio.carrier

import android.content.Context
import com.melrorio.carrier.auth.AuthManager
import com.melrorio.carrier.data.AdminRepository
import com.melrorio.carrier.data.CartRepository
import com.melrorio.carrier.data.OrderRepository
import com.melrorio.carrier.data.StorefrontRepository
import com.melrorio.carrier.data.UpdateChecker
import com.melrorio.carrier.data.api.ApiClient
import com.melrorio.carrier.data.db.AppDatabase
import com.melrorio.carrier.data.settings.SettingsStore
import com.melrorio.carrier.location.LocationProvider
import com.melrorio.carrier.push.PushRegistrar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Hand-wired holder for the app's shared services, each created lazily on
 * first use.
 */
class AppContainer(context: Context) {

    /**
     * App-lifetime coroutine scope. `SupervisorJob` so one child coroutine's
     * failure does not cancel the others sharing this scope.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val authManager: AuthManager by lazy { AuthManager(context) }

    val settingsStore: SettingsStore by lazy { SettingsStore(context) }

    val database: AppDatabase by lazy { AppDatabase.get(context) }

    /**
     * Shares the same settingsStore and authManager instances that other callers get from this
     * container.
     */
    val apiClient: ApiClient by lazy { ApiClient(settingsStore, authManager) }

    val orderRepository: OrderRepository by lazy {
        OrderRepository(context, apiClient, database)
    }

    val storefrontRepository: StorefrontRepository by lazy {
        StorefrontRepository(apiClient)
    }

    val adminRepository: AdminRepository by lazy {
        AdminRepository(apiClient)
    }

    val updateChecker: UpdateChecker by lazy { UpdateChecker(context, settingsStore) }

    /**
     * Depends only on the local database, so building it never creates apiClient.
     */
    val cartRepository: CartRepository by lazy { CartRepository(database) }

    val locationProvider: LocationProvider by lazy { LocationProvider(context) }

    val pushRegistrar: PushRegistrar by lazy { PushRegistrar(context) }
}
