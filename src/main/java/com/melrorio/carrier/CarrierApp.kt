package com.melrorio.carrier

import android.app.Application
import com.melrorio.carrier.push.CarrierMessagingService

class CarrierApp : Application() {
    /** Shared services; set up in [onCreate]. */
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before anything reads container; lateinit throws if it is read earlier.
        container = AppContainer(this)
        // Register the notification channel up front so it exists before any
        // notification is posted.
        CarrierMessagingService.ensureChannel(this)
        // Re-assert the push registration on app start while signed in.
        if (container.authManager.isAuthorized.value) {
            container.pushRegistrar.ensureRegistered()
        }
    }
}
