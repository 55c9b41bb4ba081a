/*
 * Launches the app from its own launcher intent under Robolectric while no server answers. It
 * waits up to ten seconds for the Store's Retry button, then checks the product-load error and the
 * empty states of the Cart and Account tabs.
 */
package com.melrorio.carrier

import android.app.Activity
import android.content.Context
import androidx.compose.ui.test.hasText as hasTextExactly
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A fresh install with no server reachable: the Store with its load error, and the other tabs. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launchShowsStoreAndTabs() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<Activity>(intent).use {
            // Retry appears only after the product load has failed, so the assertions below never
            // run against a screen that is still loading; waitUntil throws once the 10 000 ms
            // pass.
            compose.waitUntil(10_000) { compose.onAllNodes(hasTextExactly("Retry")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Couldn't load products", substring = true).assertExists()
            // Tab changes happen inside the same activity, so each check reads the state a fresh
            // install starts with.
            compose.onNodeWithText("Cart").performClick()
            compose.onNodeWithText("Your cart is empty.").assertExists()
            compose.onNodeWithText("Account").performClick()
            compose.onNodeWithText("Sign in").assertExists()
        }
    }
}
