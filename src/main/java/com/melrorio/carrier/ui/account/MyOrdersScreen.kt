/*
 * Shows the customer's order list and one order's detail, each loading from the app container's
 * storefront repository with produceState. Each result passes through Loaded: a spinner while the
 * Result is null, error text with Retry on failure, and the content on success. Retry bumps a
 * local reload counter that is a produceState key, which restarts the fetch. BackScaffold gives
 * both screens a top bar with a back arrow.
 */
package com.melrorio.carrier.ui.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrorio.carrier.CarrierApp
import com.melrorio.carrier.data.api.OrderStatus
import com.melrorio.carrier.ui.StatusChip
import com.melrorio.carrier.ui.formatIso
import com.melrorio.carrier.ui.localeName
import com.melrorio.carrier.ui.priceCad

/** The signed-in customer's orders, newest first. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyOrdersScreen(onBack: () -> Unit, onOrder: (String) -> Unit) {
    // The cast assumes the application class is CarrierApp; any other Application subclass throws
    // ClassCastException here.
    val repo = (LocalContext.current.applicationContext as CarrierApp).container.storefrontRepository
    var reload by remember { mutableIntStateOf(0) }
    // produceState keeps its value across key changes, so after Retry the old failure stays on
    // screen until the new Result replaces it. Only the first composition shows the spinner.
    val result by produceState<Result<List<com.melrorio.carrier.data.api.CustomerOrderSummaryDto>>?>(null, reload) { value = repo.myOrders() }
    BackScaffold("My orders", onBack) {
        // reload++ changes the key and relaunches the producer; e.g. 0 becomes 1 and myOrders()
        // runs again.
        Loaded(result, onRetry = { reload++ }) { orders ->
            if (orders.isEmpty()) Text("No orders yet.", Modifier.padding(24.dp))
            // The list is composed even when empty, with no rows, under the "No orders yet." text.
            LazyColumn {
                // Order codes serve as LazyColumn keys, so they must be unique within the list; a
                // repeated code makes LazyColumn throw.
                items(orders, key = { it.code }) { o ->
                    ListItem(
                        headlineContent = { Text(o.code) },
                        supportingContent = { Text("${formatIso(o.createdAt)} · ${priceCad(o.totalCad)}") },
                        trailingContent = { StatusChip(OrderStatus.fromCode(o.status)) },
                        modifier = Modifier.clickable { onOrder(o.code) },
                    )
                }
            }
        }
    }
}

/** One customer order: items, recipient, payment and totals. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyOrderScreen(code: String, onBack: () -> Unit) {
    val repo = (LocalContext.current.applicationContext as CarrierApp).container.storefrontRepository
    var reload by remember { mutableIntStateOf(0) }
    // Both code and reload are keys: opening another code or tapping Retry restarts the fetch.
    val result by produceState<Result<com.melrorio.carrier.data.api.CustomerOrderDetailDto>?>(null, code, reload) { value = repo.myOrder(code) }
    BackScaffold("Order $code", onBack) {
        Loaded(result, onRetry = { reload++ }) { o ->
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                StatusChip(OrderStatus.fromCode(o.status))
                Text("Placed ${formatIso(o.createdAt)}", style = MaterialTheme.typography.bodySmall)
                // One row per item, quantity first; e.g. qty 2 renders as "2× " followed by the
                // name that localeName picks from the Spanish and English snapshots.
                o.items.forEach { i ->
                    Amount("${i.qty}× ${localeName(i.snapshotNameEs, i.snapshotNameEn)}", i.lineTotalCad)
                }
                HorizontalDivider()
                Amount("Subtotal", o.subtotalCad)
                Amount("Delivery", o.deliveryFeeCad)
                Amount("Total", o.totalCad, bold = true)
                // The recipient card appears only when the order carries a recipient.
                o.recipient?.let { r ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp)) {
                            Text("Recipient", style = MaterialTheme.typography.labelLarge)
                            Text(r.fullName.orEmpty())
                            // Null parts are dropped before joining, so e.g. addressLine "12 Main"
                            // with no city gives "12 Main" and no stray commas.
                            Text(listOfNotNull(r.addressLine, r.city?.name, r.city?.region?.name).joinToString(", "), style = MaterialTheme.typography.bodySmall)
                            r.phone?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
                // Any payment status of 1 or higher reads as paid, with its completion time; 0 or
                // below shows pending.
                o.payment?.let { p ->
                    Text(
                        "Payment: ${if (p.status >= 1) "paid ${formatIso(p.completedAt)}" else "pending"} · ${priceCad(p.amountCad)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Puts a label and its formatted price on one row. The label takes the free width so prices line
 * up on the right, and a null weight leaves the default font weight.
 */
@Composable
private fun Amount(label: String, amount: Double, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, Modifier.weight(1f), fontWeight = if (bold) FontWeight.Bold else null)
        Text(priceCad(amount), fontWeight = if (bold) FontWeight.Bold else null)
    }
}

/**
 * Applies the Scaffold's inner padding to a full-size Box, so content starts below the top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BackScaffold(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
    ) { padding -> Box(Modifier.fillMaxSize().padding(padding)) { content() } }
}

/** Spinner while [result] is null, the error with Retry on failure, else [content]. */
@Composable
private fun <T> Loaded(result: Result<T>?, onRetry: () -> Unit, content: @Composable (T) -> Unit) {
    // Null is checked before isFailure, so a still-loading screen never reaches getOrThrow; the
    // else branch only sees a success, where getOrThrow cannot throw.
    when {
        result == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        result.isFailure -> Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Couldn't load: ${result.exceptionOrNull()?.message}", color = MaterialTheme.colorScheme.error)
            TextButton(onClick = onRetry) { Text("Retry") }
        }
        else -> content(result.getOrThrow())
    }
}
