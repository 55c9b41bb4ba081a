package com.melrorio.carrier.ui.store

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.carrier.ui.container
import com.melrorio.carrier.ui.localeName
import com.melrorio.carrier.ui.priceCad

/** The list of combos; a tap opens one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CombosScreen(
    onBack: () -> Unit,
    onCombo: (String) -> Unit,
    model: CombosViewModel = viewModel { CombosViewModel(container().storefrontRepository) },
) {
    val state by model.state.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Combos") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
    ) { padding ->
        val error = state.error
        when {
            state.loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            error != null -> Column(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(error, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { model.load() }) { Text("Retry") }
            }
            else -> LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                items(state.combos, key = { it.id }) { c ->
                    ListItem(
                        leadingContent = { ProductImage(c.imageUrl, Modifier.size(56.dp)) },
                        headlineContent = { Text(localeName(c.nameEs, c.nameEn)) },
                        supportingContent = { localeName(c.descriptionEs, c.descriptionEn).takeIf { it.isNotBlank() }?.let { Text(it) } },
                        trailingContent = { Text(priceCad(c.priceCad)) },
                        modifier = Modifier.clickable { onCombo(c.slug) },
                    )
                }
            }
        }
    }
}
