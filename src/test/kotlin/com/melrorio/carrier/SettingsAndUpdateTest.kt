package com.melrorio.carrier

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrorio.carrier.stubs.ApiStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 3 (the API address setting) and job 4 (the update banner). */
@RunWith(RobolectricTestRunner::class)
class SettingsAndUpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<CarrierApp>()
    private val api = ApiStub(tokenIsValid = { false }).start()

    @After fun stop() = api.shutdown()

    private fun launch(): ActivityScenario<Activity> =
        ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun newAddressTakesEffectOnTheNextRequest() {
        launch().use {
            waitFor("Couldn't load products")
            compose.onNodeWithText("Account").performClick()
            compose.onNodeWithText("Settings").performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement(api.baseUrl)
            compose.onNodeWithText("Save").performClick()
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText("Store").performClick()
            compose.onNodeWithText("Retry").performClick()
            waitFor("Arroz 5 kg")
            compose.onNodeWithText("Account").performClick()
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Reset to default").performClick()
            assertEquals("https://api.courier-service.example/", app.container.settingsStore.apiBaseUrl())
        }
    }

    @Test fun newerVersionShowsBannerThatOpensTheDownloadPage() {
        api.updateVersionCode = 2
        api.updateVersionName = "2.0"
        app.container.settingsStore.setApiBase(api.baseUrl)
        launch().use {
            waitFor("Version 2.0 is available")
            compose.onNodeWithText("Version 2.0 is available", substring = true).performClick()
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(api.baseUrl + "download", opened.dataString)
            compose.onNodeWithContentDescription("Dismiss").performClick()
            compose.onNodeWithText("is available", substring = true).assertDoesNotExist()
        }
    }

    @Test fun noBannerWhenCurrentOrServerDown() {
        app.container.settingsStore.setApiBase(api.baseUrl)
        launch().use {
            waitFor("Arroz 5 kg")
            compose.onNodeWithText("is available", substring = true).assertDoesNotExist()
        }
        api.updateVersionCode = 2
        api.shutdown()
        launch().use {
            waitFor("Couldn't load products")
            compose.onNodeWithText("is available", substring = true).assertDoesNotExist()
        }
    }
}
