/*
 * Reports whether the app holds fine or coarse location permission and, if it does, gets one
 * high-accuracy fix from the fused location client as a latitude/longitude pair. current() turns
 * the client's task callbacks into a suspending call, so a caller simply awaits a nullable pair.
 */
package com.melrorio.carrier.location

import android.Manifest
import android.content.Context
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class LocationProvider(context: Context) {

    private val client = LocationServices.getFusedLocationProviderClient(context.applicationContext)
    private val appContext = context.applicationContext

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    suspend fun current(): Pair<Double, Double>? {
        // Without either permission this returns null at once and never calls the client.
        if (!hasPermission()) return null
        return suspendCancellableCoroutine { cont ->
            // Permission is checked by hasPermission() above.
            @Suppress("MissingPermission")
            val task = client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            task
                .addOnSuccessListener { location ->
                    cont.resume(location?.let { it.latitude to it.longitude })
                }
                .addOnFailureListener {
                    // A failed request also resumes with null, so a caller can't tell a failure
                    // apart from a missing fix or from absent permission.
                    cont.resume(null)
                }
        }
    }
}
