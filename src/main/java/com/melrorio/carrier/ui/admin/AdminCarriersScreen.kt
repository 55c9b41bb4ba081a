/*
 * Compose screen that lists carrier records and adds new ones by linking an existing user account.
 * AdminCarriersScreen collects the view model's carriers, warehouses, user search results, loading
 * flag and error. It renders them as a list of CarrierRow cards whose switches call toggleActive.
 * The add button sets a local flag that shows CreateCarrierDialog. The dialog works in two phases:
 * search for and pick a user, then fill in a display name, an optional phone and an optional
 * warehouse. The screen then calls create and clears the search results.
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.carrier.data.api.AdminCarrierDto
import com.melrorio.carrier.data.api.AdminUserDto
import com.melrorio.carrier.data.api.WarehouseDto
import com.melrorio.carrier.ui.container

/**
 * Carrier roster. An admin picks a person who has already signed in at least
 * once and links them to a new carrier record.
 */
@Composable
fun AdminCarriersScreen(
    onBack: () -> Unit,
    model: AdminCarriersViewModel = viewModel {
        // The initializer runs only when the owner's ViewModelStore has no instance yet, so the
        // repository is read from the container once per owner scope.
        AdminCarriersViewModel(container().adminRepository)
    },
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so none
    // of these values update while the screen is in the background.
    val carriers by model.carriers.collectAsStateWithLifecycle()
    val warehouses by model.warehouses.collectAsStateWithLifecycle()
    val userResults by model.userResults.collectAsStateWithLifecycle()
    val loading by model.loading.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    // The open/closed state of the dialog lives in this composition only; the view model is not
    // told when the dialog opens.
    var creating by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Carriers") }, navigationIcon = { BackNavigationIcon(onBack) })
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { creating = true }) {
                Icon(Icons.Default.Add, contentDescription = "Add carrier")
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The progress bar appears above the current content rather than replacing it, so the
            // list stays visible during a reload.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            error?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

            // The empty message is suppressed while loading, so it does not flash during the first
            // fetch; the LazyColumn below is still composed, just with no items.
            if (carriers.isEmpty() && !loading) {
                Text(
                    "No carriers yet. Tap + to add one.",
                    Modifier.padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id keeps each row's identity when the list is reordered or refreshed;
                // duplicate ids would make the lazy list throw. The warehouse name is found by a
                // linear search and becomes "" when warehouseId matches no loaded warehouse.
                items(carriers, key = { it.id }) { carrier ->
                    CarrierRow(
                        carrier = carrier,
                        warehouseName = warehouses.firstOrNull { it.id == carrier.warehouseId }?.name.orEmpty(),
                        onToggle = { model.toggleActive(carrier.id, it) },
                    )
                }
            }
        }
    }

    if (creating) {
        // onCreate fires create and closes the dialog immediately without waiting for the result;
        // clearing the user results on both paths keeps a later dialog from starting with a stale
        // result list.
        CreateCarrierDialog(
            warehouses = warehouses,
            userResults = userResults,
            onSearch = model::searchUsers,
            onCreate = { sub, name, phone, warehouseId ->
                model.create(sub, name, phone, warehouseId)
                model.clearUserResults()
                creating = false
            },
            onDismiss = {
                model.clearUserResults()
                creating = false
            },
        )
    }
}

@Composable
internal fun CarrierRow(carrier: AdminCarrierDto, warehouseName: String, onToggle: (Boolean) -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width the Switch does not need, so the
            // Switch stays at the right edge.
            Column(Modifier.weight(1f)) {
                Text(carrier.displayName, fontWeight = FontWeight.Medium)
                // A blank phone is turned into null and dropped, while warehouseName is always
                // non-null and always included. For example, phone "12" with warehouse "North"
                // gives "12 · North", and phone "  " with warehouse "North" gives "North".
                val detail = listOfNotNull(carrier.phone?.ifBlank { null }, warehouseName)
                    .joinToString(" · ")
                // The detail line is blank only when there is no phone and the warehouse name is
                // empty, and in that case it is hidden.
                if (detail.isNotBlank()) {
                    Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
            // The checked state comes from carrier.active, so the switch moves only after the
            // carriers list is updated following toggleActive.
            Switch(checked = carrier.active, onCheckedChange = onToggle)
        }
    }
}

/**
 * All form state is remembered inside the dialog. Because the dialog leaves composition when
 * closed, every opening starts with an empty form.
 */
@Composable
private fun CreateCarrierDialog(
    warehouses: List<WarehouseDto>,
    userResults: List<AdminUserDto>,
    onSearch: (String) -> Unit,
    onCreate: (String, String, String?, Int?) -> Unit,
    onDismiss: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<AdminUserDto?>(null) }
    var displayName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var warehouseId by remember { mutableStateOf<Int?>(null) }

    // Add is enabled only once a user is picked and the display name is non-blank. The phone is
    // passed trimmed even when empty, and warehouseId stays null unless a zone was tapped.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = selected != null && displayName.isNotBlank(),
                onClick = {
                    selected?.let { user ->
                        onCreate(user.authSubject, displayName.trim(), phone.trim(), warehouseId)
                    }
                },
            ) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Add carrier") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Copying to a local val allows a smart cast, which a delegated var property does
                // not permit.
                val chosen = selected
                if (chosen == null) {
                    Text("Find the person to make a carrier:", style = MaterialTheme.typography.bodySmall)
                    // Every edit that leaves the query at two or more characters triggers a
                    // search; shorter queries trigger none, so the previous results remain in
                    // userResults.
                    OutlinedTextField(
                        value = query,
                        onValueChange = {
                            query = it
                            if (it.length >= 2) onSearch(it)
                        },
                        label = { Text("Email or name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Below two characters the hint is shown instead of results, which hides any
                    // stale results from a longer earlier query.
                    if (query.length < 2) {
                        Text(
                            "Type at least 2 characters. The person must have signed in at least once.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    } else if (userResults.isEmpty()) {
                        // This message also shows after typing and before the first search
                        // response arrives, since userResults is still empty then.
                        Text("No matching users.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    } else {
                        // At most eight matches are listed. Tapping one moves the dialog to its
                        // second phase and pre-fills the display name, falling back to the email
                        // when the user's display name is blank.
                        userResults.take(8).forEach { user ->
                            Column(
                                Modifier.fillMaxWidth().clickable {
                                    selected = user
                                    displayName = user.displayName.ifBlank { user.email }
                                }.padding(vertical = 8.dp),
                            ) {
                                // The email appears as a second line only when a display name
                                // exists, so it is never shown twice.
                                Text(user.displayName.ifBlank { user.email }, fontWeight = FontWeight.Medium)
                                if (user.displayName.isNotBlank()) {
                                    Text(user.email, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                } else {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) { Text(chosen.email, fontWeight = FontWeight.Medium) }
                        // Change returns to the search phase with an empty query. Phone and the
                        // chosen warehouse are kept, and the display name is overwritten by the
                        // next pick.
                        TextButton(onClick = { selected = null; query = "" }) {
                            Text("Change")
                        }
                    }
                    OutlinedTextField(
                        value = displayName,
                        onValueChange = { displayName = it },
                        label = { Text("Display name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it },
                        label = { Text("Phone (optional)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    // The zone picker appears only when warehouses are loaded. Tapping a row
                    // replaces the current choice, and there is no control here to clear it back
                    // to null.
                    if (warehouses.isNotEmpty()) {
                        Text("Zone (warehouse)", style = MaterialTheme.typography.labelMedium)
                        warehouses.forEach { wh ->
                            Row(
                                Modifier.fillMaxWidth().clickable { warehouseId = wh.id }.padding(vertical = 6.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(wh.name)
                                // The check mark marks the single warehouse whose id equals the
                                // current selection.
                                if (warehouseId == wh.id) Text("✓", fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        },
    )
}
