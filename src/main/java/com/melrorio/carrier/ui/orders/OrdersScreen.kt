package com.melrorio.carrier.ui.orders

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrorio.carrier.CarrierApp
import com.melrorio.carrier.ui.StatusChip
import com.melrorio.carrier.ui.formatIso
import com.melrorio.carrier.ui.priceCad

/** Deliveries: the cached orders (refreshed from the server when it answers) and the pending-sync count. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersScreen(onOrder: (String) -> Unit, onAvatar: () -> Unit) {
    val repo = (LocalContext.current.applicationContext as CarrierApp).container.orderRepository
    val orders by remember(repo) { repo.observeOrders() }.collectAsStateWithLifecycle(emptyList())
    val pending by repo.pendingCount.collectAsStateWithLifecycle(0)
    var reload by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    var offline by remember { mutableStateOf(false) }
    LaunchedEffect(reload) {
        refreshing = true
        offline = repo.refresh().isFailure
        refreshing = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Deliveries") },
                actions = {
                    IconButton(onClick = { reload++ }) { Icon(Icons.Default.Refresh, contentDescription = "Refresh") }
                    IconButton(onClick = onAvatar) { Icon(Icons.Default.AccountCircle, contentDescription = "Settings") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (refreshing) LinearProgressIndicator(Modifier.padding(horizontal = 16.dp))
            if (offline) Text("Offline: showing saved orders.", Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)
            if (pending > 0) Text("$pending action(s) waiting to sync", Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.tertiary)
            if (orders.isEmpty() && !refreshing) Text("No deliveries right now.", Modifier.padding(24.dp))
            LazyColumn {
                items(orders, key = { it.code }) { order ->
                    ListItem(
                        headlineContent = { Text(order.code) },
                        supportingContent = {
                            Text(listOfNotNull(order.recipient?.name, priceCad(order.totalCad), formatIso(order.createdAt).ifBlank { null }).joinToString(" · "))
                        },
                        trailingContent = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (order.hasPendingSync) Text("sync pending  ", style = MaterialTheme.typography.labelSmall)
                                StatusChip(order.status)
                            }
                        },
                        modifier = Modifier.clickable { onOrder(order.code) },
                    )
                }
            }
        }
    }
}
