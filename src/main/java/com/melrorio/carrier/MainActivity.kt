package com.melrorio.carrier

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.melrorio.carrier.push.CarrierMessagingService
import com.melrorio.carrier.ui.AppNav
import com.melrorio.carrier.ui.PendingDeepLink
import com.melrorio.carrier.ui.theme.MelrorioCarrierTheme

class MainActivity : ComponentActivity() {
    /**
     * Order link waiting to be handled by the navigation (see [parseDeepLink]);
     * cleared once navigation has consumed it.
     */
    private val pendingDeepLink: MutableState<PendingDeepLink?> = mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Parsed before setContent so the first composition of AppNav already sees a link from the
        // launch intent.
        pendingDeepLink.value = parseDeepLink(intent)
        setContent {
            MelrorioCarrierTheme {
                // Android 13+ gates notifications behind a runtime permission —
                // ask once at start.
                LaunchedEffect(Unit) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
                // AppNav gets the callback that clears the link, so the same order is not
                // navigated to again on recomposition.
                AppNav(pendingDeepLink.value, { pendingDeepLink.value = null })
            }
        }
    }

    /** Handles a link delivered to the already running activity. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only a parsed link replaces the pending one; an intent without a link leaves an
        // unhandled earlier link in place.
        parseDeepLink(intent)?.let { pendingDeepLink.value = it }
    }

    /**
     * Reads the order code from an order-return link, or otherwise from the
     * `order_code` extra.
     */
    private fun parseDeepLink(intent: Intent?): PendingDeepLink? {
        val uri: Uri? = intent?.data
        // The link counts only for this exact host and path; a blank or missing order parameter
        // falls through to the extra instead.
        if (uri != null && uri.host == "storefront.example" && uri.path == "/order-return") {
            // True marks the order-return link; false below marks a code taken from the extra.
            uri.getQueryParameter("order")?.ifBlank { null }?.let { return PendingDeepLink(it, true) }
        }
        // With neither a matching link nor the extra, returns null and nothing is pending.
        return intent?.getStringExtra(CarrierMessagingService.EXTRA_ORDER_CODE)?.let { PendingDeepLink(it, false) }
    }

    /** Runtime-permission launcher for `POST_NOTIFICATIONS` (Android 13+). */
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> }

}
