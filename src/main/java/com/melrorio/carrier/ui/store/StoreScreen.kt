package com.melrorio.carrier.ui.store

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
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
import com.melrorio.carrier.ui.container
import com.melrorio.carrier.ui.localeName
import com.melrorio.carrier.ui.priceCad

/** Catalogue: category filters, the Combos entry when there are combos, and the products. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoreScreen(
    onProduct: (Int) -> Unit,
    onCombos: () -> Unit,
    model: StoreViewModel = viewModel { StoreViewModel(container().storefrontRepository) },
) {
    val state by model.state.collectAsStateWithLifecycle()
    Scaffold(topBar = { TopAppBar(title = { Text("Store") }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilterChip(state.selectedCategoryId == null, { model.selectCategory(null) }, { Text("All") })
                state.categories.forEach { c ->
                    FilterChip(state.selectedCategoryId == c.id, { model.selectCategory(c.id) }, { Text(localeName(c.nameEs, c.nameEn)) })
                }
            }
            if (state.hasCombos) {
                ListItem(
                    headlineContent = { Text("Combos") },
                    supportingContent = { Text("Bundles at a special price") },
                    modifier = Modifier.clickable(onClick = onCombos),
                )
            }
            val error = state.error
            when {
                state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                error != null -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { model.retry() }) { Text("Retry") }
                }
                state.products.isEmpty() -> Text("No products here yet.", Modifier.padding(24.dp))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(state.products, key = { it.id }) { p ->
                        ListItem(
                            leadingContent = { ProductImage(p.imageUrl, Modifier.size(56.dp)) },
                            headlineContent = { Text(localeName(p.nameEs, p.nameEn)) },
                            supportingContent = { Text(if (p.stockQty > 0) "In stock: ${p.stockQty}" else "Out of stock") },
                            trailingContent = { Text(priceCad(p.priceCad)) },
                            modifier = Modifier.clickable { onProduct(p.id) },
                        )
                    }
                }
            }
        }
    }
}
