/*
 * Renders the saved-recipients list from a RecipientsViewModel built from the app container's
 * storefront repository, collecting its single state flow for loading, error and recipients.
 * Reloads go through model.load(), triggered by Retry or by a positive refresh value from the
 * caller. Deletes go straight to model.delete.
 */
package com.melrorio.carrier.ui.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.carrier.ui.container

/** Saved delivery recipients: tap to edit, delete, + to add; reloads when [refresh] changes. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecipientsScreen(
    refresh: Int,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (Int) -> Unit,
    model: RecipientsViewModel = viewModel { RecipientsViewModel(container().storefrontRepository) },
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen catches up when it returns.
    val state by model.state.collectAsStateWithLifecycle()
    // 0 is the first showing, which the view model's own first load covers.
    LaunchedEffect(refresh) { if (refresh > 0) model.load() }
    // The floating + button only reports onAdd; the form itself lives on another route.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Recipients") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
        floatingActionButton = { FloatingActionButton(onClick = onAdd) { Icon(Icons.Default.Add, "Add recipient") } },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // An error shows above the list with its own Retry, and the list below still renders
            // any recipients already held.
            state.error?.let {
                Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { model.load() }) { Text("Retry") }
            }
            // While loading, the spinner box fills the column. The empty message needs both no
            // recipients and no error, so an empty list after a failure shows only the error.
            if (state.loading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else if (state.recipients.isEmpty() && state.error == null) Text("No saved recipients yet.", Modifier.padding(24.dp))
            LazyColumn {
                // Recipient ids are the keys and must be unique. Tapping a row sends that id to
                // onEdit, and the trash icon calls model.delete with it at once, without
                // confirmation.
                items(state.recipients, key = { it.id }) { r ->
                    ListItem(
                        headlineContent = { Text(r.fullName) },
                        supportingContent = { Text(listOfNotNull(r.addressLine, r.cityName, r.country).joinToString(", ")) },
                        trailingContent = { IconButton(onClick = { model.delete(r.id) }) { Icon(Icons.Default.Delete, "Delete ${r.fullName}") } },
                        modifier = Modifier.clickable { onEdit(r.id) },
                    )
                }
            }
        }
    }
}
