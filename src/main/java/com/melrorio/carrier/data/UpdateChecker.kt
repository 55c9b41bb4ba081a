package com.melrorio.carrier.data

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.melrorio.carrier.data.settings.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Asks the API server (the address in [SettingsStore]) for the latest app version and reports it
 * only when it is newer than the installed one.
 */
class UpdateChecker(private val context: Context, private val settings: SettingsStore) {
    private val http = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    /** Where the newest version can be downloaded, as the last check was told. */
    var downloadPageUrl: String = ""
        private set

    /** The newer version on offer, or null when the installed one is current or the check fails. */
    suspend fun check(): UpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(settings.apiBaseUrl() + "api/app/version").build()
            val info = http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@runCatching null
                json.decodeFromString(UpdateInfo.serializer(), response.body!!.string())
            }
            val installed = PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0),
            )
            info.takeIf { it.versionCode > installed }?.also { downloadPageUrl = it.url }
        }.getOrNull()
    }
}
