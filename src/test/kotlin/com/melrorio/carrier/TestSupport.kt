package com.melrorio.carrier

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.melrorio.carrier.push.CarrierMessagingService
import com.melrorio.carrier.stubs.ApiStub
import com.melrorio.carrier.stubs.IdentityStub
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Base of the UI tests: the stand-ins running, the host's parts (a browser, FCM's token, WorkManager and
 * Firebase start-up) and MainActivity launched as a user starts it. Subclasses seed the stubs, then [launch].
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")  // a phone; Robolectric's default screen cuts the Account tab short
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app: CarrierApp = ApplicationProvider.getApplicationContext()
    val identity = IdentityStub()
    val api = ApiStub(identity::issued)
    lateinit var scenario: ActivityScenario<MainActivity>
    private val deviceTrust = HttpsURLConnection.getDefaultSSLSocketFactory()

    @Before fun startHost() {
        thread { app.container.database.clearAllTables() }.join()  // a fresh install: the database outlives a test
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
        identity.start()
        api.start()
        HttpsURLConnection.setDefaultSSLSocketFactory(identity.caTrust.sslSocketFactory())  // the device trusts the test CA
        installBrowser()
        app.onCreate()  // Robolectric started the app before a browser was installed: start it as on a device with one
        app.container.settingsStore.setApiBase(api.baseUrl)
        newToken("fcm-token-1")
    }

    @After fun stopHost() {
        if (::scenario.isInitialized) scenario.close()
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust)
        api.shutdown()
        identity.shutdown()
    }

    fun launch() {
        scenario = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** The process ends and the user starts the app again (CarrierApp.onCreate, then the launcher). */
    fun restart() {
        if (::scenario.isInitialized) scenario.close()
        app.onCreate()
        launch()
    }

    /** FCM's part: hands the app a (new) device token. */
    fun newToken(token: String) =
        Robolectric.buildService(CarrierMessagingService::class.java).create().get().onNewToken(token)

    /** Runs the main looper (AppAuth and the UI answer there) until [done]. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out on:\n" + compose.onAllNodes(isRoot()).printToString(99) }
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Holds the API's answers to requests whose path has [part]; the call returned lets them go and lets the app take them. */
    fun hold(part: String): () -> Unit {
        val gate = CountDownLatch(1)
        api.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = api.dispatch(request.also { if (part in it.path!!) gate.await() })
        }
        return {
            gate.countDown()
            val settled = System.currentTimeMillis() + 1_000
            waitUntil { System.currentTimeMillis() > settled }
        }
    }

    fun waitFor(text: String, substring: Boolean = false) =
        waitUntil { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun tap(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text)[0].performClick()
    }

    fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())
    fun waitForTab(label: String) = waitUntil { runCatching { tab(label).assertIsSelected() }.isSuccess }

    /** Signs in as [user] (a subject of [identity]) from the Account tab. */
    fun signIn(user: String) {
        tab("Account").performClick()
        authorize(user)
        waitUntil { app.container.authManager.isAuthorized.value }
    }

    /**
     * Taps [tapping], which starts AppAuth for a result; then the system and the browser: AppAuth's activity
     * opens the authorization page, [user] logs in there (null: the browser is closed), the redirect goes
     * through AppAuth's receiver, and [beforeResult] runs before the result reaches the app's launcher.
     */
    fun authorize(user: String?, tapping: String = "Sign in", beforeResult: () -> Unit = {}) {
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        while (shadowOf(activity).nextStartedActivityForResult != null) Unit  // e.g. the permission request
        tap(tapping)
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        val management = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, started).setup()
        val page = shadowOf(management.get()).nextStartedActivity.data!!  // the browser's intent
        management.pause().stop()
        if (user != null) {
            val login = URL("$page&login=$user").openConnection() as HttpURLConnection
            login.instanceFollowRedirects = false
            val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(login.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE)
            val receiver = Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, redirect).create()
            management.newIntent(shadowOf(receiver.get()).nextStartedActivity)
        }
        management.restart().start().resume()
        beforeResult()
        shadowOf(activity).receiveResult(started, shadowOf(management.get()).resultCode, shadowOf(management.get()).resultIntent)
    }

    /** A browser as AppAuth looks for one: VIEW + BROWSABLE for http and https, a signed package. */
    private fun installBrowser() {
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = browser.packageName; signatures = arrayOf(Signature(ByteArray(8))) })
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https")
            })
        }
    }
}
