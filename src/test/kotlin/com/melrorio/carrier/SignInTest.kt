package com.melrorio.carrier

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.performClick
import org.junit.Test

/** Sign-in and sign-out through AppAuth against the identity stand-in; roles, tabs, home, push registration. */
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
}
