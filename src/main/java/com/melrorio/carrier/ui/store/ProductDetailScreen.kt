/*
 * Shows one store product with a top bar, a back button and a snackbar host, and drives everything
 * from the state flow of a ProductDetailViewModel created per product id. The screen picks one of
 * three bodies from that state: a spinner while loading, an error with a retry that calls load, or
 * the product details. Both purchase buttons call addToCart with a different follow-up lambda: Buy
 * now hands over to the onBuyNow navigation callback, while Add to cart stays here and shows a
 * snackbar.
 */
package com.melrorio.carrier.ui.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melrorio.carrier.ui.container
import com.melrorio.carrier.ui.localeName
import com.melrorio.carrier.ui.priceCad
import kotlinx.coroutines.launch

/**
 * The key includes productId, so opening a different product gets its own ViewModel instance
 * instead of reusing the one built for an earlier id.
 */
@Composable
fun ProductDetailScreen(
    productId: Int,
    onBack: () -> Unit,
    onBuyNow: () -> Unit,
    model: ProductDetailViewModel = viewModel(
        key = "product-$productId",
        factory = viewModelFactory {
            // The initializer runs only when no ViewModel exists yet for this key, taking both
            // repositories from container() and fixing productId for that instance.
            initializer { ProductDetailViewModel(container().storefrontRepository, container().cartRepository, productId) }
        }
    )
) {
    // Collection is lifecycle-aware, so updates are not collected while the screen is below its
    // active lifecycle state.
    val state by model.state.collectAsStateWithLifecycle()
    // Remembered so the snackbar queue survives recomposition; the scope below is needed because
    // showSnackbar suspends.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Product") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        val p = state.product
        // Order matters: loading is tested before a null product, so a fetch in progress shows the
        // spinner rather than the error branch.
        when {
            state.loading -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
            p == null -> Column(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // With no product and no error message, the fallback text is "Not found".
                Text(text = state.error ?: "Not found", color = MaterialTheme.colorScheme.error)
                // Retry re-runs load on the same ViewModel, and the loading branch takes over
                // while it runs.
                TextButton(onClick = { model.load() }) { Text("Retry") }
            }
            else -> Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
            ) {
                ProductImage(
                    p.imageUrl,
                    Modifier.fillMaxWidth().aspectRatio(1f)
                )
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The heading is whatever localeName returns for the Spanish and English name
                    // fields.
                    Text(localeName(p.nameEs, p.nameEn), style = MaterialTheme.typography.headlineSmall)
                    Text(
                        priceCad(p.priceCad),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    // A stockQty of 3 shows "In stock: 3" in the muted colour, while 0 or any
                    // negative value shows "Out of stock" in the error colour.
                    Text(
                        text = if (p.stockQty > 0) "In stock: ${p.stockQty}" else "Out of stock",
                        color = if (p.stockQty > 0) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The description block is dropped entirely when the chosen text is blank.
                    localeName(p.descriptionEs, p.descriptionEn).takeIf { it.isNotBlank() }?.let { desc ->
                        Text(desc, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 8.dp))
                    }
                    // Both buttons share the stockQty > 0 test, so out-of-stock products can't
                    // reach addToCart from either button.
                    Button(
                        onClick = { model.addToCart { onBuyNow() } },
                        enabled = p.stockQty > 0,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    ) {
                        Text(if (p.stockQty > 0) "Buy now" else "Out of stock")
                    }
                    OutlinedButton(
                        onClick = {
                            model.addToCart {
                                // The lambda runs outside composition, so it launches the
                                // suspending showSnackbar in the remembered scope.
                                scope.launch { snackbarHostState.showSnackbar("Added to cart") }
                            }
                        },
                        enabled = p.stockQty > 0,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Add to cart") }
                }
            }
        }
    }
}
