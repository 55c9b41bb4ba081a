/*
 * Draws a full-width strip in the primary container colour that names the offered version. The
 * whole row is a click target for onClick, and the trailing close button calls onDismiss.
 */
package com.melrorio.carrier.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** "Version X is available" row above every screen: tap to download, × to hide. */
@Composable
fun UpdateBanner(versionName: String, onClick: () -> Unit, onDismiss: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.fillMaxWidth()) {
        // The click area covers the text and its start padding. The IconButton handles its own
        // taps, so pressing × calls onDismiss, not onClick.
        Row(Modifier.clickable(onClick = onClick).padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text all the width the icon does not need, keeping × at the
            // end.
            Text("Version $versionName is available — tap to update", Modifier.weight(1f))
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Dismiss") }
        }
    }
}
