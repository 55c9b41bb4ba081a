package com.melrorio.carrier.auth

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues

/**
 * Owns the OIDC lifecycle and is the app's single token source.
 *
 * [AuthState] is persisted to shared preferences and tokens are refreshed
 * explicitly via [freshAccessToken] whenever a request needs one.
 * [isAuthorized] mirrors [AuthState.isAuthorized] as of the last persisted
 * state — it does NOT track access-token expiry (which is only detectable
 * by attempting a renewal).
 */
class AuthManager(context: Context) {
    private val appContext = context.applicationContext
    private val authService = AuthorizationService(appContext)
    private val prefs = appContext.getSharedPreferences("melrorio_auth", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    private var authState: AuthState = readState()
    private val _isAuthorized = MutableStateFlow(authState.isAuthorized())
    val isAuthorized: StateFlow<Boolean> = _isAuthorized.asStateFlow()

    // Cached OIDC discovery document — seeded from the persisted state,
    // otherwise fetched once on first use and reused.
    private val serviceConfig = AtomicReference(authState.authorizationServiceConfiguration)

    suspend fun ensureConfig(): AuthorizationServiceConfiguration {
        // Concurrent first calls can each start a fetch; the last one to finish wins the cache.
        serviceConfig.get()?.let { return it }
        return suspendCancellableCoroutine { cont ->
            AuthorizationServiceConfiguration.fetchFromIssuer(
                AuthConfig.issuer,
            ) { config, ex ->
                if (config != null) {
                    serviceConfig.set(config)
                    cont.resume(config)
                } else {
                    // Cancelling rather than resuming makes the awaiting caller throw, and nothing
                    // is cached, so the next call retries discovery.
                    cont.cancel(ex ?: RuntimeException("OIDC discovery failed"))
                }
            }
        }
    }

    /** Launch intent for an in-app Custom Tab auth flow (PKCE handled by AppAuth). */
    suspend fun buildAuthorizationIntent(): Intent {
        val configuration = ensureConfig()
        val request = AuthorizationRequest.Builder(
            configuration,
            AuthConfig.clientId,
            ResponseTypeValues.CODE,
            AuthConfig.redirectUri,
        ).setScopes(AuthConfig.scopes).build()
        return authService.getAuthorizationRequestIntent(request)
    }

    /**
     * Completes the flow from the redirect intent: exchanges the auth code
     * for tokens, persists the resulting state.
     */
    suspend fun handleAuthorizationResponse(data: Intent): Result<Unit> {
        val response = AuthorizationResponse.fromIntent(data)
        val err = AuthorizationException.fromIntent(data)
        if (response == null) {
            return Result.failure(err ?: RuntimeException("No authorization response"))
        }
        // The authorization response is folded into the state before the code exchange, so the
        // exchange result below builds on it.
        authState.update(response, err)

        return suspendCancellableCoroutine { cont ->
            authService.performTokenRequest(response.createTokenExchangeRequest()) { tokenResponse, ex ->
                authState.update(tokenResponse, ex)
                // Persisted on failure too, so a recorded token error survives restarts and
                // updates isAuthorized.
                persistState()
                if (tokenResponse != null) {
                    cont.resume(Result.success(Unit))
                } else {
                    cont.resume(Result.failure(ex ?: RuntimeException("Token exchange failed")))
                }
            }
        }
    }

    /**
     * A valid access token, refreshing transparently if the current one has
     * expired. Returns null when there is no session (or it is no longer
     * renewable), which callers should treat as "send the user to sign in".
     */
    suspend fun freshAccessToken(): String? {
        // Without a session there is nothing to refresh; returning early avoids an AppAuth error
        // callback.
        if (!authState.isAuthorized) return null
        return suspendCancellableCoroutine { cont ->
            authState.performActionWithFreshTokens(authService) { accessToken, _, ex ->
                persistState()
                if (ex != null) Log.w(TAG, "Token refresh failed", ex)
                // On refresh failure accessToken is null, so callers see the same null as "no
                // session".
                cont.resume(accessToken)
            }
        }
    }

    /**
     * Blocking variant of [freshAccessToken]. MUST NOT be called from the
     * main thread.
     */
    @Throws(InterruptedException::class)
    fun freshAccessTokenBlocking(): String? {
        if (!authState.isAuthorized) return null
        val latch = CountDownLatch(1)
        val token = AtomicReference<String?>(null)
        authState.performActionWithFreshTokens(authService) { accessToken, _, ex ->
            if (ex != null) Log.w(TAG, "Token refresh failed (blocking)", ex)
            token.set(accessToken)
            // Persisted before countDown so the waiting thread returns only after the state is
            // saved.
            persistState()
            latch.countDown()
        }
        // Blocks with no timeout until AppAuth calls back, which is why the main thread must not
        // call this.
        latch.await()
        return token.get()
    }

    /** Decoded claims from the current id_token (best effort — empty on failure). */
    fun idTokenClaims(): Map<String, String> {
        val raw = authState.idToken ?: return emptyMap()
        return try {
            val payload = raw.split(".").getOrNull(1) ?: return emptyMap()
            // JWT segments are base64url without padding; the middle segment is the claims JSON.
            val decoded = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            val obj = json.parseToJsonElement(decoded) as? JsonObject ?: return emptyMap()
            // Claims that are not primitives (arrays, objects) are dropped instead of failing the
            // whole map.
            obj.mapNotNull { (k, v) -> runCatching { k to v.jsonPrimitive.content }.getOrNull() }.toMap()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to decode id_token", e)
            emptyMap()
        }
    }

    /**
     * Access-token claims take priority; the id_token is consulted only when the access token
     * lacks an email.
     */
    fun email(): String? =
        (accessTokenClaims()["email"] as? JsonPrimitive)?.contentOrNull
            ?: idTokenClaims()["email"]

    fun roles(): Set<String> {
        // Accepts either a "role" or "roles" claim, as a single string or an array of strings;
        // anything else yields no roles.
        val element = accessTokenClaims()["role"] ?: accessTokenClaims()["roles"] ?: return emptySet()
        return when (element) {
            is JsonArray -> element.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet()
            is JsonPrimitive -> element.contentOrNull?.let { setOfNotNull(it) } ?: emptySet()
            else -> emptySet()
        }
    }

    /**
     * Gated on persisted authorization so a logged-out state never reports a role, even if claims
     * were still decodable.
     */
    val isCarrier: Boolean get() = _isAuthorized.value && roles().contains("melrorio_carrier")
    val isAdmin: Boolean get() = _isAuthorized.value && roles().contains("melrorio_admin")

    /**
     * Reads claims without verifying the signature; failures of any kind give an empty object.
     */
    private fun accessTokenClaims(): JsonObject {
        val token = authState.accessToken ?: return JsonObject(emptyMap())
        return try {
            val payload = token.split(".").getOrNull(1) ?: return JsonObject(emptyMap())
            val decoded = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            json.parseToJsonElement(decoded) as? JsonObject ?: JsonObject(emptyMap())
        } catch (e: Exception) {
            Log.w(TAG, "Failed to decode access token", e)
            JsonObject(emptyMap())
        }
    }

    fun logout() {
        // A fresh AuthState drops the stored tokens; the cached discovery config is kept.
        authState = AuthState()
        persistState()
    }

    fun dispose() = authService.dispose()

    private fun persistState() {
        prefs.edit().putString(KEY_STATE, authState.jsonSerializeString()).apply()
        // isAuthorized changes only here, so it reflects what was last written, not token expiry.
        _isAuthorized.value = authState.isAuthorized
    }

    private fun readState(): AuthState {
        val serialized = prefs.getString(KEY_STATE, null) ?: return AuthState()
        return try {
            AuthState.jsonDeserialize(serialized)
        } catch (e: Exception) {
            // An unreadable stored state is treated as signed out rather than crashing at
            // construction.
            Log.w(TAG, "Corrupt AuthState, resetting", e)
            AuthState()
        }
    }

    companion object {
        private const val TAG = "AuthManager"
        private const val KEY_STATE = "auth_state"
    }
}
