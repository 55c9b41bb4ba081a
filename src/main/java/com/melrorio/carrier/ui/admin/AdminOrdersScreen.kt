/*
 * Shows the admin order queue from AdminOrdersViewModel, collecting its orders, carriers, loading
 * and error flows separately. Each order card offers actions that depend on its OrderStatus.
 * Assign stores the order code locally to open a carrier-picker dialog, and picking a carrier
 * calls model.assign and closes it. Refresh in the top bar reloads through the view model.
 */
package com.melrorio.carrier.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.carrier.data.api.OrderStatus
import com.melrorio.carrier.ui.StatusChip
import com.melrorio.carrier.ui.container
import com.melrorio.carrier.ui.priceCad

/** The order queue: status, total, items and carrier; assign to an active carrier or cancel. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminOrdersScreen(
    onBack: () -> Unit,
    model: AdminOrdersViewModel = viewModel { AdminOrdersViewModel(container().adminRepository) },
) {
    val orders by model.orders.collectAsStateWithLifecycle()
    val carriers by model.carriers.collectAsStateWithLifecycle()
    val loading by model.loading.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    // Code of the order whose carrier picker is open; null means no dialog.
    var assigning by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Orders") },
                navigationIcon = { BackNavigationIcon(onBack) },
                actions = { IconButton(onClick = model::refresh) { Icon(Icons.Default.Refresh, "Refresh") } },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The bar sits above the list without hiding it.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            error?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // The empty message waits until loading ends, so a first load does not flash "No
            // orders.".
            if (orders.isEmpty() && !loading) Text("No orders.", Modifier.padding(24.dp))
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Order codes key the rows and must be unique in the list.
                items(orders, key = { it.code }) { o ->
                    val status = OrderStatus.fromCode(o.status)
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(o.code, fontWeight = FontWeight.Medium)
                                // The chip shows the same parsed status that gates the buttons
                                // below.
                                StatusChip(status)
                            }
                            // e.g. itemCount 2 with no carrierName reads "2 items · <price> · no
                            // carrier".
                            Text("${o.itemCount} items · ${priceCad(o.totalCad)} · ${o.carrierName ?: "no carrier"}", style = MaterialTheme.typography.bodySmall)
                            Row {
                                // Assign appears only for Paid and Preparing orders.
                                if (status == OrderStatus.Paid || status == OrderStatus.Preparing) {
                                    TextButton(onClick = { assigning = o.code }) { Text("Assign") }
                                }
                                // Cancel appears for every status except Delivered and Cancelled,
                                // and calls model.cancel straight away with no confirmation.
                                if (status != OrderStatus.Delivered && status != OrderStatus.Cancelled) {
                                    TextButton(onClick = { model.cancel(o.code) }) { Text("Cancel order") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog has an empty confirm slot: choosing a carrier row is the confirmation, which
    // calls assign with the held code and clears assigning to close.
    assigning?.let { code ->
        AlertDialog(
            onDismissRequest = { assigning = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { assigning = null }) { Text("Cancel") } },
            title = { Text("Assign $code") },
            text = {
                Column {
                    // The picker lists whatever model.carriers holds, and shows a note instead
                    // when it is empty.
                    if (carriers.isEmpty()) Text("No active carriers.")
                    carriers.forEach { c ->
                        Text(
                            c.displayName,
                            Modifier.fillMaxWidth().clickable { model.assign(code, c.id); assigning = null }.padding(vertical = 10.dp),
                        )
                    }
                }
            },
        )
    }
}
