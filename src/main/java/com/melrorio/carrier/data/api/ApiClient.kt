/*
 * Builds Retrofit services for three endpoint sets (carrier, storefront and admin). All of them
 * share one OkHttp client, whose interceptor adds a bearer token to each request. Each accessor
 * reads the configured base URL on every call. It reuses its cached service only while that URL
 * matches the one the service was built with, so a settings change triggers a rebuild on the next
 * access.
 */
package com.melrorio.carrier.data.api

import com.melrorio.carrier.auth.AuthManager
import com.melrorio.carrier.data.settings.SettingsStore
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Creates (and caches) the Retrofit services against the user-configured base URL. The bearer
 * token is injected at request time via an [Interceptor] reading [AuthManager.freshAccessTokenBlocking].
 */
class ApiClient(private val settings: SettingsStore, private val authManager: AuthManager) {

    @Volatile private var cached: Pair<String, CarrierApi>? = null
    @Volatile private var cachedStore: Pair<String, StorefrontApi>? = null
    @Volatile private var cachedAdmin: Pair<String, AdminApi>? = null

    /**
     * ignoreUnknownKeys tolerates response fields the DTOs lack. coerceInputValues uses property
     * defaults for nulls in non-nullable fields and for unknown enum values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private val okHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(authInterceptor())
        .build()

    fun api(): CarrierApi {
        val base = settings.apiBaseUrl()
        val c = cached
        // Example: if the URL changes from A to B, the pair for A fails this check and a new
        // service for B replaces it.
        if (c != null && c.first == base) return c.second
        val created = retrofit(base).create(CarrierApi::class.java)
        cached = base to created
        return created
    }

    fun storefront(): StorefrontApi {
        val base = settings.apiBaseUrl()
        cachedStore?.let { if (it.first == base) return it.second }
        val created = retrofit(base).create(StorefrontApi::class.java)
        cachedStore = base to created
        return created
    }

    fun admin(): AdminApi {
        val base = settings.apiBaseUrl()
        cachedAdmin?.let { if (it.first == base) return it.second }
        val created = retrofit(base).create(AdminApi::class.java)
        cachedAdmin = base to created
        return created
    }

    /**
     * Endpoint paths are relative, such as api/carrier/orders, so they resolve under this base.
     * Retrofit rejects a base URL whose path does not end in a slash.
     */
    private fun retrofit(base: String): Retrofit = Retrofit.Builder()
        .baseUrl(base)
        .client(okHttp)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    /**
     * Runs on the thread making the call, so the token fetch blocks before each request. With a
     * null token, the request goes out as built, with no Authorization header added.
     */
    private fun authInterceptor() = Interceptor { chain ->
        val token = authManager.freshAccessTokenBlocking()
        val request = if (token != null) {
            chain.request().newBuilder().header("Authorization", "Bearer $token").build()
        } else chain.request()
        chain.proceed(request)
    }
}
