/*
 * Runs the checkout screen from a view model's state flows and sends user actions back to it. The
 * screen collects seven flows and passes a newly created recipient id to the view model. It opens
 * a custom tab when a payment redirect is pending and asks for a payment status refresh on each
 * resume. The phase flow decides what the body shows. Idle shows the recipient picker, the order
 * lines, the subtotal and the place-order button. Redirect and Done both show OrderResult, which
 * links to the order and offers a way back to the store.
 */
package com.melrorio.carrier.ui.checkout

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.LaunchedEffect
import com.melrorio.carrier.ui.container
import com.melrorio.carrier.ui.localeName
import com.melrorio.carrier.ui.priceCad

@Composable
fun CheckoutScreen(
    newRecipientId: Int?,
    onAddRecipient: () -> Unit,
    onBack: () -> Unit,
    onDone: () -> Unit,
    onViewOrder: (code: String) -> Unit,
    vm: CheckoutViewModel = viewModel {
        // The factory lambda runs only when the current ViewModelStoreOwner has no
        // CheckoutViewModel yet, so an existing view model keeps its state and its repositories
        // across recompositions and configuration changes.
        CheckoutViewModel(container().storefrontRepository, container().cartRepository)
    },
) {
    // Each flow becomes Compose state, and any emitted value recomposes the readers. Collection
    // pauses while the lifecycle is below STARTED.
    val lines by vm.lines.collectAsStateWithLifecycle()
    val subtotal by vm.subtotal.collectAsStateWithLifecycle()
    val recipients by vm.recipients.collectAsStateWithLifecycle()
    val selectedRecipientId by vm.selectedRecipientId.collectAsStateWithLifecycle()
    val placing by vm.placing.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val phase by vm.phase.collectAsStateWithLifecycle()

    val context = LocalContext.current
    // The effect is keyed on newRecipientId, so a recomposition with the same id does not call the
    // view model again. Null, zero and negative ids are ignored. Returning with id 7 calls
    // onRecipientCreated(7) once, and the call repeats only if the effect re-enters composition.
    LaunchedEffect(newRecipientId) {
        if (newRecipientId != null && newRecipientId > 0) {
            vm.onRecipientCreated(newRecipientId)
        }
    }

    // Open the hosted payment page in a custom tab when a redirect is pending.
    LaunchedEffect(phase) {
        // Only a Redirect phase opens a tab. Done and Idle return early, and they don't close a
        // tab that is already open. The effect restarts with each new composition (after a
        // rotation, say), so a URL the view model has already opened is not launched again.
        val redirectUrl = (phase as? CheckoutPhase.Redirect)?.url ?: return@LaunchedEffect
        // A later redirect with a different URL passes this guard and opens a new tab.
        if (redirectUrl == vm.openedRedirectUrl) return@LaunchedEffect
        // The URL is stored on the view model before the launch, so it outlives this composition,
        // and any restart of the effect sees it as already opened.
        vm.openedRedirectUrl = redirectUrl
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(redirectUrl))
    }

    // Re-check the payment status whenever the screen is resumed.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // This is the step the Redirect message relies on when it tells the user to come back from
        // the tab. It also fires on first display and in every phase, not only Redirect.
        vm.refreshPaymentStatus()
    }

    // The content lambda binds phase to the local p because a delegated property can't be smart
    // cast. Binding it lets the Done and Redirect branches read code and total.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Checkout") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        when (val p = phase) {
            is CheckoutPhase.Done -> OrderResult(
                title = "Order placed!",
                message = "Order ${p.code} — ${priceCad(p.total)} paid.",
                onPrimaryClick = { onViewOrder(p.code) },
                onDoneClick = onDone,
                modifier = Modifier.padding(padding),
            )

            is CheckoutPhase.Redirect -> OrderResult(
                title = "Almost there",
                message = "Order ${p.code} created. Complete payment in the browser tab, then come back and tap below to check its status.",
                onPrimaryClick = { onViewOrder(p.code) },
                onDoneClick = onDone,
                modifier = Modifier.padding(padding),
            )

            // Scaffold padding goes first so content clears the top bar. Scrolling comes next, and
            // the inner 16dp padding after it, so the padding scrolls with the content.
            CheckoutPhase.Idle -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Deliver to", style = MaterialTheme.typography.titleMedium)
                // The hint appears only for an empty list. The add button below is shown either
                // way.
                if (recipients.isEmpty()) {
                    Text(
                        "No saved recipients yet.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                recipients.forEach { recipient ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { vm.selectRecipient(recipient.id) },
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = recipient.id == selectedRecipientId,
                                onClick = { vm.selectRecipient(recipient.id) },
                            )
                            Column(modifier = Modifier.padding(start = 4.dp)) {
                                Text(recipient.fullName, style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    "${recipient.cityName.orEmpty()} · ${recipient.country.orEmpty()}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
                TextButton(onClick = onAddRecipient) {
                    Text("+ Add a recipient")
                }

                HorizontalDivider()

                Text("Order", style = MaterialTheme.typography.titleMedium)
                lines.forEach { line ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            "${line.qty}× ${localeName(line.nameEs, line.nameEn)}",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(priceCad(line.lineTotal), style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("Subtotal", style = MaterialTheme.typography.titleMedium)
                    // The subtotal is read from the view model's flow as is. It is not summed from
                    // the lines shown above.
                    Text(priceCad(subtotal), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                }

                if (error != null) {
                    // The null check doesn't smart cast a delegated property, so the value is read
                    // again with !!.
                    Text(error!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Button(
                    onClick = { vm.placeOrder() },
                    enabled = !placing && selectedRecipientId != null && lines.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The spinner replaces the label while the order is being placed, so the
                    // button keeps its place in the layout.
                    if (placing) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.padding(4.dp))
                    } else {
                        Text("Place order & pay")
                    }
                }
            }
        }
    }
}

/**
 * Shared by the Done and Redirect phases, which differ only in title and message. Both buttons
 * keep the same labels. The caller's modifier, which carries the Scaffold padding, is applied
 * before fillMaxSize and the 24dp padding.
 */
@Composable
private fun OrderResult(
    title: String,
    message: String,
    onPrimaryClick: () -> Unit,
    onDoneClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(
            message,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(vertical = 12.dp),
        )
        Button(onClick = onPrimaryClick, modifier = Modifier.fillMaxWidth()) {
            Text("View order")
        }
        TextButton(onClick = onDoneClick, modifier = Modifier.fillMaxWidth()) {
            Text("Back to store")
        }
    }
}
