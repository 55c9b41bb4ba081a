/*
 * Shows the inventory list held by AdminInventoryViewModel, collecting its items, low-only flag,
 * loading and error flows separately. The low-stock switch only forwards to setLowOnly, so any
 * filtering happens in the view model. Restock and Adjust set a local item holder that opens the
 * matching StockDialog below the Scaffold. Saving calls the view model and clears the holder,
 * which closes the dialog.
 */
package com.melrorio.carrier.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.carrier.data.api.InventoryItemDto
import com.melrorio.carrier.ui.container
import com.melrorio.carrier.ui.localeName

/** Stock per product with the low-stock filter; restock and adjust through small dialogs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminInventoryScreen(
    onBack: () -> Unit,
    model: AdminInventoryViewModel = viewModel { AdminInventoryViewModel(container().adminRepository) },
) {
    val items by model.items.collectAsStateWithLifecycle()
    val lowOnly by model.lowOnly.collectAsStateWithLifecycle()
    val loading by model.loading.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    // restocking and adjusting hold the item whose dialog is open, with null meaning closed; they
    // are plain remembered UI state, not view model state.
    var restocking by remember { mutableStateOf<InventoryItemDto?>(null) }
    var adjusting by remember { mutableStateOf<InventoryItemDto?>(null) }

    Scaffold(topBar = { TopAppBar(title = { Text("Inventory") }, navigationIcon = { BackNavigationIcon(onBack) }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The bar sits above the content rather than replacing it, so the current list stays
            // visible during a load.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Low stock only", Modifier.weight(1f))
                Switch(checked = lowOnly, onCheckedChange = model::setLowOnly)
            }
            error?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(items, key = { it.id }) { item ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp)) {
                            // When localeName yields a blank name, the SKU stands in as the title.
                            Text(localeName(item.nameEs, item.nameEn).ifBlank { item.sku }, fontWeight = FontWeight.Medium)
                            // e.g. sku "A1", stockQty 3 and lowStock true render "A1 · stock 3 ·
                            // LOW" in the error colour; without lowStock the suffix is empty.
                            Text(
                                "${item.sku} · stock ${item.stockQty}" + if (item.lowStock) " · LOW" else "",
                                color = if (item.lowStock) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Row {
                                TextButton(onClick = { restocking = item }) { Text("Restock") }
                                TextButton(onClick = { adjusting = item }) { Text("Adjust") }
                            }
                        }
                    }
                }
            }
        }
    }

    // The field states are remembered inside this let, so they leave composition when the dialog
    // closes and start empty the next time it opens.
    restocking?.let { item ->
        var qty by remember { mutableStateOf("") }
        var note by remember { mutableStateOf("") }
        // Save is enabled only for a positive whole number: "5" passes, while "0", "-2" and "abc"
        // keep it disabled. That is why the save handler can call toInt without a null check.
        StockDialog("Restock ${item.sku}", qty.toIntOrNull()?.takeIf { it > 0 } != null, { restocking = null }, {
            model.restock(item.id, qty.toInt(), note)
            restocking = null
        }) {
            OutlinedTextField(qty, { qty = it }, label = { Text("Quantity") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
            OutlinedTextField(note, { note = it }, label = { Text("Note (optional)") }, singleLine = true)
        }
    }
    // The same reset rule as the restock dialog applies: delta, reason and note start empty each
    // time.
    adjusting?.let { item ->
        var delta by remember { mutableStateOf("") }
        var reason by remember { mutableStateOf("") }
        var note by remember { mutableStateOf("") }
        // Save needs a nonzero delta and a non-blank reason; e.g. "-3" with "damaged" passes,
        // while "0" or a blank reason does not. The reason is trimmed before sending, and the note
        // goes as typed.
        StockDialog("Adjust ${item.sku}", (delta.toIntOrNull() ?: 0) != 0 && reason.isNotBlank(), { adjusting = null }, {
            model.adjust(item.id, delta.toInt(), reason.trim(), note)
            adjusting = null
        }) {
            OutlinedTextField(delta, { delta = it }, label = { Text("Change (+/−)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
            OutlinedTextField(reason, { reason = it }, label = { Text("Reason") }, singleLine = true)
            OutlinedTextField(note, { note = it }, label = { Text("Note (optional)") }, singleLine = true)
        }
    }
}

/**
 * Cancel and a tap outside both call onDismiss; Save stays disabled until canSave, and the fields
 * are stacked 8dp apart.
 */
@Composable
private fun StockDialog(title: String, canSave: Boolean, onDismiss: () -> Unit, onSave: () -> Unit, fields: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onSave, enabled = canSave) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { fields() } },
    )
}
