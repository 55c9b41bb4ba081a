/*
 * Shows one storefront combo, looked up by its slug, and lets the user add it to the cart. The
 * view model owns loading and cart writes. This composable reads its state flow and sends clicks
 * back to it. The body picks one of three layouts from that state: a spinner, an error with a
 * retry button, or a scrolling detail view. Both purchase buttons call addToCart and differ only
 * in the lambda they pass to it.
 */
package com.melrorio.carrier.ui.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrorio.carrier.ui.container
import com.melrorio.carrier.ui.localeName
import com.melrorio.carrier.ui.priceCad
import kotlinx.coroutines.launch

// Combo detail screen. "Buy Now" and "Add to Cart" both add the combo to the
// cart; Buy Now then calls onBuyNow, Add to Cart shows a snackbar.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComboDetailScreen(
    slug: String,
    onBack: () -> Unit,
    onBuyNow: () -> Unit,
    model: ComboDetailViewModel = viewModel(key = "combo-$slug") {
        // The key includes the slug, so each combo gets its own view model in the owner's store.
        // With a fixed key, opening a second combo would reuse the first combo's model and state.
        // The factory lambda runs only when no model exists yet for that key.
        ComboDetailViewModel(container().storefrontRepository, container().cartRepository, slug)
    },
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value triggers
    // recomposition.
    val state by model.state.collectAsStateWithLifecycle()
    // remember keeps the same host across recompositions, so a snackbar already showing is not
    // dropped.
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar is a suspend function and click handlers are not coroutines, so this scope is
    // needed. It is cancelled when the composable leaves composition.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Combo") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        val combo = state.combo
        // The order matters. Loading is checked first, so a combo left over from an earlier load
        // is hidden behind the spinner while loading is true. The error branch is reached only
        // when loading is false.
        when {
            state.loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            combo == null -> Column(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Falls back to "Not found" when loading ended with neither a combo nor an error
                // message.
                Text(
                    state.error ?: "Not found",
                    color = MaterialTheme.colorScheme.error,
                )
                // Retry calls load on the same view model instance that holds the slug.
                TextButton(onClick = { model.load() }) { Text("Retry") }
            }
            else -> Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // aspectRatio(1f) on a full-width image makes its height equal to its width.
                ProductImage(combo.imageUrl, Modifier.fillMaxWidth().aspectRatio(1f))
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        localeName(combo.nameEs, combo.nameEn),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        priceCad(combo.priceCad),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The description is dropped when the chosen text is blank, so no empty Text
                    // gets spacing in the spacedBy column.
                    localeName(combo.descriptionEs, combo.descriptionEn)
                        .takeIf { it.isNotBlank() }
                        ?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }

                    // The divider and the heading appear only when the combo has at least one
                    // item.
                    if (combo.items.isNotEmpty()) {
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        Text("Includes", style = MaterialTheme.typography.titleMedium)
                        combo.items.forEach { item ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // When the item has no embedded product, the name falls back to
                                // its id, for example "Item #42".
                                val name = item.product?.let { localeName(it.nameEs, it.nameEn) }
                                    ?: "Item #${item.productId}"
                                Text(name, style = MaterialTheme.typography.bodyMedium)
                                // SpaceBetween pushes the quantity, such as "×2", to the right
                                // edge across from the name.
                                Text("×${item.qty}", style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }

                    // onBuyNow is called only from inside the lambda given to addToCart, so
                    // whether navigation happens depends on the view model running that lambda.
                    Button(
                        onClick = { model.addToCart { onBuyNow() } },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    ) { Text("Buy Now") }
                    OutlinedButton(
                        onClick = {
                            model.addToCart {
                                // The lambda is not suspending, so the snackbar has to be launched
                                // in the remembered scope.
                                scope.launch { snackbarHostState.showSnackbar("Added to cart") }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Add to Cart") }
                }
            }
        }
    }
}
