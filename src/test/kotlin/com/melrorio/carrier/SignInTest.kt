package com.melrorio.carrier

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

/** Sign-in and sign-out through AppAuth and the identity stand-in: roles, tabs and home, checkout, push. */
class SignInTest : AppTest() {
    @Test fun customerSignsInAndOut() {
        launch()
        signIn("customer-1")
        waitFor("ana@example.com")
        tab("Deliveries").assertDoesNotExist()
        tab("Admin").assertDoesNotExist()
        tap("Sign out")
        waitFor("Sign in")
    }

    @Test fun carrierGetsDeliveriesTabAndHomeAcrossRestart() {
        launch()
        signIn("carrier-1")
        waitForTab("Deliveries")
        tab("Admin").assertDoesNotExist()
        tab("Account").performClick()  // just signed in: Account opens, not the role home
        waitForTab("Account")
        waitFor("carl@example.com")
        tap("Sign out")
        waitFor("Sign in")
        tab("Deliveries").assertDoesNotExist()
        signIn("carrier-1")
        waitForTab("Deliveries")
        restart()
        waitForTab("Deliveries")
        tab("Account").performClick()
        tap("Sign out")
        waitFor("Sign in")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForTab("Store")  // not the Deliveries page the app started on
    }

    @Test fun adminGetsAdminTabAndHomeAndSignsOutToStore() {
        launch()
        signIn("admin-1")
        waitForTab("Admin")
        waitFor("Carrier admin")
        tab("Deliveries").assertDoesNotExist()
        tab("Account").performClick()
        waitFor("ada@example.com")
        tab("Admin").performClick()
        tap("Sign out")
        waitForTab("Store")
        tab("Admin").assertDoesNotExist()
        signIn("admin-1")
        // The sign-in outlives the restart, so Sign out is tapped straight from the Admin page
        // without opening Account.
        restart()  // starts on Admin
        tap("Sign out")
        waitForTab("Store")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Carrier admin").assertDoesNotExist()  // nothing of the admin's under Store
    }

    @Test fun checkoutSignsInFirstThenContinues() {
        launch()
        tap("Arroz 5 kg")
        tap("Buy now")
        // authorize taps Checkout instead of Sign in, because checking out while signed out starts
        // the AppAuth flow itself.
        authorize("customer-1", tapping = "Checkout")
        waitFor("Deliver to")
        waitFor("María Pérez")  // her saved recipient: the API got her token
    }

    @Test fun deviceTokenIsRegisteredOnSignInRefreshAndStart() {
        launch()
        signIn("carrier-1")
        waitUntil { api.devices["carrier-1"] == "fcm-token-1" }
        newToken("fcm-token-2")
        waitUntil { api.devices["carrier-1"] == "fcm-token-2" }
        // With the records cleared, a token found after the restart proves that the start itself
        // registered it again.
        api.devices.clear()
        restart()
        waitUntil { api.devices["carrier-1"] == "fcm-token-2" }
    }
}
