/*
 * Renders the admin dashboard: a top bar with refresh and sign-out actions, three summary cards, a
 * per-status order breakdown and three navigation rows. AdminHomeScreen reads three flows from
 * AdminHomeViewModel (stats, loading and error) and redraws whenever any of them emits. Refresh
 * and sign-out call straight into the view model, while the three navigation rows only invoke the
 * callbacks the caller supplies. StatCard is a private helper that lays out one label and value
 * pair inside a card.
 */
package com.melrorio.carrier.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melrorio.carrier.data.api.OrderStatus
import com.melrorio.carrier.ui.container
import com.melrorio.carrier.ui.priceCad

@Composable
fun AdminHomeScreen(
    onOrders: () -> Unit,
    onInventory: () -> Unit,
    onCarriers: () -> Unit,
    model: AdminHomeViewModel =
        viewModel(factory = viewModelFactory {
            // viewModel reuses an existing instance held by the current owner, so this
            // initializer, which wires in the container's admin repository and auth manager, runs
            // only when the owner has none yet.
            initializer { AdminHomeViewModel(container().adminRepository, container().authManager) }
        })
) {
    // Collection pauses while the lifecycle is below STARTED, and the last collected value stays
    // in use until collection resumes.
    val stats by model.stats.collectAsStateWithLifecycle()
    val loading by model.loading.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Carrier admin") },
                actions = {
                    IconButton(onClick = model::refresh) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                    }
                    TextButton(onClick = model::logout) { Text("Sign out") }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            // The progress bar is drawn above the content instead of replacing it, so stats loaded
            // earlier stay visible during a refresh.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // A null error draws nothing, and any non-null message is shown in the theme's error
            // colour.
            error?.let {
                Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            // Summary cards
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // While stats is null, each card shows an em dash instead of a number, and
                // weight(1f) gives the three cards equal shares of the row width.
                StatCard("Items sold", stats?.itemsSold?.toString() ?: "—", Modifier.weight(1f))
                // The revenue value goes through priceCad rather than toString, unlike the two
                // count cards.
                StatCard("Revenue", stats?.let { priceCad(it.revenueCad) } ?: "—", Modifier.weight(1f))
                StatCard("Low stock", stats?.lowStockCount?.toString() ?: "—", Modifier.weight(1f))
            }

            // Orders by status
            stats?.let {
                // The header and its rows appear only once stats is non-null, and an empty
                // ordersByStatus list shows a single "No orders yet." line instead of an empty
                // section.
                Text("Orders by status", Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.titleSmall)
                if (it.ordersByStatus.isEmpty()) {
                    Text("No orders yet.", Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                } else {
                    it.ordersByStatus.forEach { statusCount ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween) {
                            // Each raw status code is mapped through OrderStatus.fromCode to its
                            // display label, and rows keep the order of the list.
                            Text(OrderStatus.fromCode(statusCount.status).label)
                            Text(statusCount.count.toString(), fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            HorizontalDivider(Modifier.padding(vertical = 8.dp))

            // Each row forwards its click to the matching callback. The icons pass a null content
            // description, so accessibility services announce only the row text.
            ListItem(
                leadingContent = { Icon(Icons.AutoMirrored.Filled.List, null) },
                headlineContent = { Text("Orders") },
                supportingContent = { Text("Live order queue") },
                modifier = Modifier.clickable(onClick = onOrders)
            )
            ListItem(
                leadingContent = { Icon(Icons.Filled.Inventory2, null) },
                headlineContent = { Text("Inventory") },
                supportingContent = { Text("Capacity, low stock, lifecycle blockers") },
                modifier = Modifier.clickable(onClick = onInventory)
            )
            ListItem(
                leadingContent = { Icon(Icons.Filled.LocalShipping, null) },
                headlineContent = { Text("Accounts and payouts") },
                supportingContent = { Text("Committed estimated payouts by rider") },
                modifier = Modifier.clickable(onClick = onCarriers)
            )
        }
    }
}

/**
 * The caller passes the modifier so the parent Row can apply weight. The label is drawn small and
 * muted above a large bold value.
 */
@Composable
private fun StatCard(label: String, value: String, modifier: Modifier = Modifier) {
    Card(modifier = modifier) {
        Column(Modifier.padding(12.dp)) {
            Text(label, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
    }
}
