package com.melrorio.carrier

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrorio.carrier.stubs.ApiStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a launcher does, on a Robolectric phone, against the API stand-in in stubs/:
 * `mvn -q test -Dtest=StartApp`. Not a *Test class, so `mvn test` leaves it out. Prints the first
 * screen's texts and writes target/start/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-port-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // No one signs in here, so no bearer token is valid.
        val api = ApiStub(tokenIsValid = { false }).start()
        (context as CarrierApp).container.settingsStore.setApiBase(api.baseUrl)
        val intent = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            // The first screen has settled once its load ends in the products or in the error.
            compose.waitUntil(15_000) { texts().any { it == "Retry" || it.startsWith("CA$") } }
            println("SCREEN TEXTS:\n" + texts().joinToString("\n") { "  $it" })
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            val png = File("target/start/screen.png").absoluteFile.apply { parentFile.mkdirs() }
            png.outputStream().use { screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("SCREENSHOT $png")
        }
        api.shutdown()
    }

    private fun texts() = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)

    /** The window as drawn by Robolectric's native graphics (captureToImage times out under Robolectric). */
    private fun screenshot(activity: Activity): Bitmap {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy result $result" }
        return bitmap
    }

    private fun texts(node: SemanticsNode): List<String> = buildList {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { add("[desc] $it") }
        node.children.forEach { addAll(texts(it)) }
    }
}
