/*
 * Drives delivery confirmation for one order code by building a ConfirmViewModel keyed by that
 * code, reading its state flow and choosing one of three bodies from a local camera-permission
 * flag and whether the state holds a photo. The permission result updates that flag and can start
 * a location fetch on the model. Capture, note edits, retake and submit are all forwarded to the
 * model, and submit is handed onDone. The GPS line under the preview is built only from the
 * model's locating, lat and lng fields.
 */
package com.melrorio.carrier.ui.confirm

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil.compose.AsyncImage
import com.melrorio.carrier.camera.CameraCapture
import com.melrorio.carrier.ui.container

/**
 * Delivery proof capture screen. Three states on one screen:
 *  1. camera permission not yet granted -> explanation with a button that fires
 *     the system permission prompt, or submit without a photo.
 *  2. granted + no photo yet -> camera viewfinder.
 *  3. photo taken -> preview, GPS status, optional delivery note, retake or submit.
 *
 * A location fix is requested once location permission is granted; a missing
 * GPS fix does not block submission.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConfirmDeliveryScreen(
    code: String,
    onDone: () -> Unit,
    onBack: () -> Unit,
    model: ConfirmViewModel = viewModel(
        key = code,
        factory = viewModelFactory {
            // Because viewModel is called with key = code, each order code gets its own model
            // instance in the store owner, and this initializer runs only when no model exists yet
            // for that key.
            initializer {
                ConfirmViewModel(container().orderRepository, container().locationProvider, code)
            }
        },
    ),
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value triggers
    // recomposition of the body below.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // The flag is seeded from a permission check when this composable enters composition and is
    // kept by remember. After that it changes only in the launcher callback, so a grant made
    // outside this screen shows up only on re-entry.
    var hasCamera by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // The callback receives a map from permission name to grant result. A name missing from the
    // map compares unequal to true, so it counts as not granted.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        hasCamera = results[Manifest.permission.CAMERA] == true
        // Either fine or coarse location is enough to start a fetch. This callback is the only
        // place this screen calls fetchLocation, so it runs only after the prompt returns.
        if (results[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            results[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        ) {
            model.fetchLocation()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Confirm $code") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) } },
            )
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // State is read once here so the null test in the when and the image model use the
            // same value.
            val photo = state.photo
            // Branch order matters. Missing camera permission wins even if a photo already sits in
            // state, and the viewfinder shows only when permission is held and no photo exists.
            when {
                !hasCamera -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Camera and location permission are needed to capture delivery proof.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Button(
                        onClick = {
                            permLauncher.launch(
                                arrayOf(
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                ),
                            )
                        },
                        modifier = Modifier.padding(top = 16.dp),
                    ) { Text("Grant permission") }
                    // The same submit path as the confirm button, reached here without any photo
                    // having been captured.
                    OutlinedButton(onClick = { model.submit(onDone) }, modifier = Modifier.padding(top = 8.dp)) {
                        Text("Fill manually without photo")
                    }
                }
                // Once the model stores the captured photo, state.photo becomes non-null and the
                // next recomposition switches to the preview branch.
                photo == null -> CameraCapture(onCaptured = model::onPhotoCaptured)
                else -> Column(
                    Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // An aspect ratio of 0.75 makes the height four thirds of the width, so a
                    // 300dp-wide image is 400dp tall.
                    AsyncImage(
                        model = photo,
                        contentDescription = "Delivery proof",
                        modifier = Modifier.fillMaxWidth().aspectRatio(0.75f),
                    )
                    Text(
                        when {
                            // Locating is tested before lat, so an earlier fix is hidden while a
                            // new fetch runs.
                            state.locating -> "Getting GPS location…"
                            // Only lat is null-checked before lng is formatted. %.5f keeps five
                            // decimals, so 12.3456789 prints as 12.34568, and String.format uses
                            // the default locale's decimal separator.
                            state.lat != null -> "Location: %.5f, %.5f".format(state.lat, state.lng)
                            else -> "No GPS fix (will confirm without coordinates)"
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = state.note,
                        onValueChange = model::setNote,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Delivery note (optional)") },
                    )
                    OutlinedButton(onClick = model::retake, modifier = Modifier.fillMaxWidth()) { Text("Retake") }
                    // Disabling on submitting blocks repeat taps on this button while a submission
                    // is in progress.
                    Button(
                        onClick = { model.submit(onDone) },
                        enabled = !state.submitting,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The spinner is placed before the label in the button's row, so the label
                        // stays visible during submission.
                        if (state.submitting) {
                            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.padding(end = 8.dp))
                        }
                        Text("Confirm Delivery")
                    }
                }
            }
        }
    }
}
