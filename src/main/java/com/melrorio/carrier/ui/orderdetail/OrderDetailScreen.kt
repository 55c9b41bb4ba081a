/*
 * Renders one order from a ViewModel created per order code with the app container's order
 * repository, and recomposes whenever the model's order flow emits. A null order shows only a
 * not-in-cache message. Otherwise a scrollable column shows the status, an optional recipient
 * card, item lines with totals, timestamps and action buttons gated by the order's flags. Accept
 * and start delivery call the model, while confirm is handed to the caller through onConfirm.
 */
package com.melrorio.carrier.ui.orderdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.carrier.ui.StatusChip
import com.melrorio.carrier.ui.container
import com.melrorio.carrier.ui.formatIso
import com.melrorio.carrier.ui.localeName
import com.melrorio.carrier.ui.priceCad

/** Order detail (Compose screen). Shows the cached order for `code`, its recipient and
 *  timestamps, and the status actions the order currently allows. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailScreen(
    code: String,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
    model: OrderDetailViewModel = viewModel(
        key = code,  // distinct ViewModel per order code
    ) {
        // The factory runs only when the store has no ViewModel for this key, so a recomposition
        // with the same code reuses the existing model and repository binding.
        OrderDetailViewModel(container().orderRepository, code)
    },
) {
    // Collected with the lifecycle-aware variant
    val order by model.order.collectAsStateWithLifecycle()
    Scaffold(
        topBar = { TopAppBar(title = { Text(code) }, navigationIcon = { TextButton(onClick = onBack) { Text("‹") } }) },
    ) { padding ->
        val current = order
        // The delegated `order` cannot be smart-cast, so it is read into `current` first; a null
        // value shows only the message below.
        if (current == null) {
            Text("Order not found in this device's cache.", modifier = Modifier.padding(24.dp))
            // Leaves the Scaffold content lambda, so none of the detail layout is composed while
            // the order is null.
            return@Scaffold
        }
        // Scaffold padding is applied before the extra 16dp so content clears the top bar; the
        // scroll keeps long item lists reachable.
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusChip(current.status)
                if (current.hasPendingSync) Text("  · sync pending", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelMedium)
            }
            // The whole recipient card is skipped when recipient is null, and the phone line below
            // is skipped when phone is null.
            current.recipient?.let { recipient ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("Recipient", style = MaterialTheme.typography.labelLarge)
                        Text(recipient.name)
                        Text(recipient.address, style = MaterialTheme.typography.bodySmall)
                        recipient.phone?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Each line shows the quantity and the name localeName picks from the two
                    // snapshot names.
                    current.items.forEach { Text("${it.qty}× ${localeName(it.snapshotNameEs, it.snapshotNameEn)}") }
                    // The count sums quantities rather than lines: quantities 2 and 3 read "5
                    // items"; the price is the stored totalCad, not recomputed from items.
                    Text("${current.items.sumOf { it.qty }} items · ${priceCad(current.totalCad)}", style = MaterialTheme.typography.bodySmall)
                }
            }
            Column(verticalArrangement = Arrangement.Top) {
                Text("Created ${formatIso(current.createdAt)}", style = MaterialTheme.typography.bodySmall)
                // Assigned and delivered lines appear only once their timestamps are set.
                current.assignedAt?.let { Text("Assigned ${formatIso(it)}", style = MaterialTheme.typography.bodySmall) }
                current.deliveredAt?.let { Text("Delivered ${formatIso(it)}", style = MaterialTheme.typography.bodySmall) }
            }
            // Each button depends on its own flag, so several can show together; what they display
            // changes only when the order flow emits a new order.
            if (current.canAccept)
                Button(onClick = { model.accept() }, modifier = Modifier.fillMaxWidth()) { Text("Accept") }
            if (current.canStartDelivery)
                Button(onClick = { model.startDelivery() }, modifier = Modifier.fillMaxWidth()) { Text("Start delivery") }
            // Confirmation goes to the caller's onConfirm rather than the model.
            if (current.canConfirm)
                OutlinedButton(onClick = onConfirm, modifier = Modifier.fillMaxWidth()) { Text("Confirm delivery") }
        }
    }
}
