package com.melrorio.carrier.auth

import android.net.Uri

/** Identity provider constants. */
object AuthConfig {
    /** Provider issuer (ends with a trailing slash). */
    val issuer: Uri = Uri.parse("https://auth.portal.example/")

    val clientId = "YOUR_CLIENT_ID"

    val redirectUri: Uri = Uri.parse("com.melrorio.carrier:/oauth2redirect")

    /**
     * Space-separated scope string split into single scopes; blank entries from doubled spaces are
     * dropped before reaching the request.
     */
    val scopes: List<String> =
        "openid email profile offline_access melrorio-api"
            .split(" ")
            .filter { it.isNotBlank() }
}
