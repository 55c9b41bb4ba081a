/*
 * Renders the account tab from three flows on AccountViewModel: whether the user is signed in,
 * their email and an error message. When signed out, Sign in asks the model to build an intent and
 * launches it through an activity-result launcher; the returned data goes back to the model's
 * onAuthResult. When signed in, the rows only forward clicks to the caller's callbacks, so
 * navigation stays with the caller, and Sign out goes to the model.
 */
package com.melrorio.carrier.ui.account

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.carrier.ui.container

/** Account tab: sign-in / profile, “My orders”, Recipients, and Deliveries for carriers. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
  onMyOrders: () -> Unit,
  onRecipients: () -> Unit,
  onDeliveries: () -> Unit,
  onSettings: () -> Unit,
  model: AccountViewModel = viewModel {
    // The viewModel factory runs only when no instance exists for the current ViewModelStoreOwner,
    // so the same model survives recomposition and configuration changes.
    AccountViewModel(container().authManager, container().pushRegistrar)
  },
) {
  // These collect only while the lifecycle is at least STARTED, and each new value triggers
  // recomposition.
  val isAuthorized by model.isAuthorized.collectAsStateWithLifecycle()
  val email by model.email.collectAsStateWithLifecycle()
  val error by model.error.collectAsStateWithLifecycle()
  // isCarrier is a plain call, not a flow, so it is cached and recomputed only when isAuthorized
  // or email changes, for example after sign-in, sign-out or a switch of account.
  val isCarrier = remember(isAuthorized, email) { model.isCarrier() }

  // The launcher is registered during composition. The result's data may be null, for example when
  // the sign-in activity is cancelled, and is passed to the model unchanged.
  val authLauncher =
    rememberLauncherForActivityResult(
      ActivityResultContracts.StartActivityForResult(),
    ) { result ->
      model.onAuthResult(result.data)
    }

  Scaffold(topBar = { TopAppBar(title = { Text("Account") }) }) { padding ->
    Column(
      modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      if (isAuthorized) {
        // If the user is signed in but email is null, this falls back to the "Signed in" label.
        Text(email ?: "Signed in", style = MaterialTheme.typography.titleMedium)
        ListItem(
          modifier = Modifier.clickable(onClick = onMyOrders),
          headlineContent = { Text("My orders") },
          supportingContent = { Text("Orders placed by you and deliveries assigned to you") },
          leadingContent = { Icon(Icons.Default.List, contentDescription = null) },
        )
        ListItem(
          modifier = Modifier.clickable(onClick = onRecipients),
          headlineContent = { Text("Recipients") },
          supportingContent = { Text("Manage stored delivery addresses") },
          leadingContent = { Icon(Icons.Default.Person, contentDescription = null) },
        )
        // The Deliveries row and its divider appear only for carriers.
        if (isCarrier) {
          HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
          ListItem(
            modifier = Modifier.clickable(onClick = onDeliveries),
            headlineContent = { Text("Deliveries") },
            supportingContent = { Text("Review assigned deliveries and claim open ones") },
            leadingContent = { Icon(Icons.Default.LocalShipping, contentDescription = null) },
          )
        }
        // Settings appears in both branches, so it can be reached without signing in.
        ListItem(
          modifier = Modifier.clickable(onClick = onSettings),
          headlineContent = { Text("Settings") },
          leadingContent = { Icon(Icons.Default.Settings, contentDescription = null) },
        )
        // The screen switches to the signed-out branch only once isAuthorized emits false.
        OutlinedButton(
          onClick = { model.logout() },
          modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) { Text("Sign out") }
      } else {
        Text(
          "Sign in to track your orders and deliver assigned orders.",
          style = MaterialTheme.typography.bodyMedium,
          modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
          textAlign = TextAlign.Center,
        )
        // beginLogin gets a lambda that launches the intent, so the model never holds the
        // launcher.
        Button(
          onClick = {
            model.beginLogin { intent -> authLauncher.launch(intent) }
          },
          modifier = Modifier.fillMaxWidth(),
        ) { Text("Sign in") }
        ListItem(
          modifier = Modifier.clickable(onClick = onSettings),
          headlineContent = { Text("Settings") },
          leadingContent = { Icon(Icons.Default.Settings, contentDescription = null) },
        )
      }
      // The error is shown under either branch, and a null value hides it.
      error?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
      }
    }
  }
}
