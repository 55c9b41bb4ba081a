/*
 * Shows a full-screen camera preview with a capture button pinned to the bottom, and saves each
 * shot as a JPEG in the app's cache directory. One remembered controller is attached to the
 * PreviewView and bound to the lifecycle owner, so the camera follows that lifecycle, and the
 * button reuses the same controller to take the picture. The saved File reaches onCaptured on the
 * main thread, and a failed capture is only logged, so onCaptured is not called.
 */
package com.melrorio.carrier.camera

import android.content.Context
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melrorio.carrier.R
import java.io.File

@Composable
fun CameraCapture(onCaptured: (File) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember keeps one controller across recompositions, so the camera is not rebuilt or rebound
    // on every redraw; only the image-capture use case is enabled, which leaves analysis and video
    // off.
    val controller = remember {
        LifecycleCameraController(context).apply { setEnabledUseCases(CameraController.IMAGE_CAPTURE) }
    }
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                PreviewView(ctx).apply {
                    this.controller = controller
                    // The factory runs once when the view is created, so the bind happens once and
                    // the camera opens and closes with lifecycleOwner's state.
                    controller.bindToLifecycle(lifecycleOwner)
                }
            },
        )
        // The button is declared after the preview inside the Box, so it is drawn over the
        // preview.
        Button(
            onClick = { takePhoto(context, controller, onCaptured) },
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp),
        ) { Text(stringResource(R.string.camera_capture)) }
    }
}

private fun takePhoto(context: Context, controller: LifecycleCameraController, onResult: (File) -> Unit) {
    // The name comes from the current time in milliseconds, so captures in different milliseconds
    // get separate files.
    val file = File(context.cacheDir, "proof_${System.currentTimeMillis()}.jpg")
    val options = ImageCapture.OutputFileOptions.Builder(file).build()
    // The main executor makes both callbacks run on the main thread.
    controller.takePicture(options, ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageSavedCallback {
        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) = onResult(file)
        override fun onError(exc: ImageCaptureException) { Log.e("CameraCapture", "capture failed", exc) }
    })
}
