/*
 * Covers the API address setting and the update banner against the fake server. A saved address
 * must be used by the next request without a restart, and a newer version the server reports must
 * show a banner that opens the download page; a server that is down shows no banner.
 */
package com.melrorio.carrier

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The API address setting and the update banner. */
class SettingsAndUpdateTest : AppTest() {

    @Test fun newAddressTakesEffectOnTheNextRequest() {
        app.container.settingsStore.resetApiBase()  // a fresh install: the default server is out of reach
        launch()
        waitFor("Couldn't load products", substring = true)
        tap("Account")
        tap("Settings")
        // The settings screen's only editable field is the API address.
        compose.onNode(hasSetTextAction()).performTextReplacement(api.baseUrl)
        tap("Save")
        compose.onNodeWithContentDescription("Back").performClick()
        tab("Store").performClick()
        // Retry alone reaches the new server, with no restart.
        tap("Retry")
        waitFor("Arroz 5 kg")
        tap("Account")
        tap("Settings")
        tap("Reset to default")
        // Reset puts back the built-in address.
        assertEquals("https://api.courier-service.example/", app.container.settingsStore.apiBaseUrl())
    }

    @Test fun newerVersionShowsBannerThatOpensTheDownloadPage() {
        // The server now reports version code 2, name 2.0.
        api.updateVersionCode = 2
        api.updateVersionName = "2.0"
        launch()
        waitFor("Version 2.0 is available", substring = true)
        compose.onNodeWithText("Version 2.0 is available", substring = true).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(api.baseUrl + "download", opened.dataString)
        // Dismissing removes the banner.
        compose.onNodeWithContentDescription("Dismiss").performClick()
        compose.onNodeWithText("is available", substring = true).assertDoesNotExist()
    }

    @Test fun noBannerWhenCurrentOrServerDown() {
        launch()
        waitFor("Arroz 5 kg")
        compose.onNodeWithText("is available", substring = true).assertDoesNotExist()
        // The server reports a newer version but is stopped before the restart, so the check fails
        // and no banner may show.
        api.updateVersionCode = 2
        api.shutdown()
        restart()
        waitFor("Couldn't load products", substring = true)
        compose.onNodeWithText("is available", substring = true).assertDoesNotExist()
    }
}
