package com.melrorio.carrier

import androidx.compose.ui.test.performClick
import org.junit.Test

/** Sign-in failures the app handles: the user stays (or ends up) signed out, with the reason shown. */
class SignInErrorTest : AppTest() {
    @Test fun cancelledSignIn() {
        launch()
        tab("Account").performClick()
        authorize(null)  // the browser is closed
        waitFor("Sign-in failed: User cancelled flow")
        waitFor("Sign in")
    }

    @Test fun failedCodeExchange() {
        launch()
        tab("Account").performClick()
        authorize("customer-1") { identity.codes.clear() }  // the code expired at the provider
        waitFor("Sign-in failed", substring = true)
        waitFor("Sign in")
    }

    @Test fun failedRefreshSignsOut() {
        identity.accessTokenSeconds = 30  // every request refreshes first
        launch()
        signIn("carrier-1")
        waitForTab("Deliveries")
        waitUntil { api.devices["carrier-1"] != null }
        identity.refreshTokens.clear()  // the provider ended the session
        newToken("fcm-token-2")  // the registration request needs a fresh token
        waitForTab("Store")
        tab("Deliveries").assertDoesNotExist()
        tab("Account").performClick()
        waitFor("Sign in")
    }

    @Test fun corruptStoredStateStartsSignedOut() {
        app.getSharedPreferences("melrorio_auth", 0).edit().putString("auth_state", "{corrupt").commit()
        restart()
        waitForTab("Store")
        signIn("customer-1")
        waitFor("ana@example.com")
    }
}
