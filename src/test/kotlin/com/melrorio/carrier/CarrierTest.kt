/*
 * Exercises the carrier side against the fake server behind api, whose orders list the tests both
 * seed and read back. Most tests enter through signedIn, act on the delivery screens, then compare
 * the UI with api.orders. Actions taken without network go into the app's pending-action table and
 * reach the server only after networkUp tells WorkManager's test driver that the queued SyncWorker
 * may run. allow answers the system permission request, camera hands a photo file to the confirm
 * screen's view model, and offMain runs repository calls on a background thread while the main
 * looper keeps running.
 */
package com.melrorio.carrier

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkInfo.State.ENQUEUED
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.melrorio.carrier.data.CarrierOrder
import com.melrorio.carrier.data.ConfirmPayload
import com.melrorio.carrier.data.api.OrderStatus
import com.melrorio.carrier.data.api.OrderStatus.*
import com.melrorio.carrier.data.db.PendingActionEntity
import com.melrorio.carrier.push.CarrierMessagingService
import com.melrorio.carrier.stubs.Order
import com.melrorio.carrier.ui.confirm.ConfirmViewModel
import com.melrorio.carrier.work.SyncWorker
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A signed-in carrier's deliveries, actions, proof of delivery, offline queue and push (the order_code extra), then the rules they rest on. */
class CarrierTest : AppTest() {
    /**
     * A getter, so every use reads app.container again instead of keeping the repository found at
     * construction.
     */
    private val repo get() = app.container.orderRepository
    /**
     * first throws NoSuchElementException when the fake server has no order with that code.
     */
    private fun order(code: String) = api.orders.first { it.code == code }

    /**
     * Orders are expected top to bottom by due date, and the list must still open from the local
     * cache once the server is gone.
     */
    @Test fun deliveriesListInDueOrderAndCacheWhenServerIsDown() {
        // The order at index 2 is removed so it can be added back with only its due date changed.
        val o = api.orders.removeAt(2)  // MC-1003 falls due first
        // The copy goes to the end of the list with a due date of tomorrow, so only its due date
        // can explain why it is shown first.
        api.orders += Order(o.id, o.code, o.owner, o.recipient, o.items, o.createdAt, LocalDate.now().plusDays(1).toString(),
            o.status, o.paidAt, o.carrierId, o.assignedAt)
        signedIn()
        waitFor("MC-1004")
        // Each code's top edge in root coordinates; the list is in the expected order exactly when
        // these values are already sorted.
        val tops = listOf("MC-1003", "MC-1001", "MC-1002", "MC-1004").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        listOf("Preparing", "Delivered", "Paid").forEach(::waitFor)
        // With the server stopped, a manual refresh must fall back to the saved orders and still
        // open a detail screen.
        api.shutdown()
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Offline: showing saved orders.")
        tap("MC-1003")
        waitFor("Calle 23 #456, Vedado, La Habana")
        tap("‹")
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor("Reset to default")
    }

    /**
     * Accept and Start change the screen at once, but the server changes only after the queued
     * actions sync.
     */
    @Test fun acceptAndStartShowAtOnceAndReachTheServerOnSync() {
        signedIn()
        tap("MC-1001")
        listOf("María Pérez", "+53 5555 1234", "2× Arroz 5 kg", "2 items · CA$25.00", "Paid").forEach(::waitFor)
        waitFor("Created ", substring = true)
        // No field of the detail may be rendered as the text null.
        assertTrue(compose.onAllNodes(hasText("null", substring = true)).fetchSemanticsNodes().isEmpty())
        tap("Accept")
        // The marker shown beside a status whose action is still queued.
        waitFor("  · sync pending")
        tap("Start delivery")
        waitFor("Out for delivery")
        waitFor("Confirm delivery")
        assertEquals(1, order("MC-1001").status)  // queued: no network yet
        tap("‹")
        waitFor("2 action(s) waiting to sync")
        networkUp()
        // Waits until both queued actions have reached the server (status 3) and no sync marker
        // remains on screen.
        waitUntil { order("MC-1001").status == 3 && compose.onAllNodes(hasText("sync", substring = true)).fetchSemanticsNodes().isEmpty() }
        // The accept stored carrier id 1 on the order.
        assertEquals(1, order("MC-1001").carrierId)
    }

    /**
     * Confirming with a photo, a note and no GPS fix must upload exactly the retaken photo and
     * store its URL in the proof.
     */
    @Test fun confirmWithPhotoUploadsItOnSync() {
        signedIn()
        tap("MC-1003")
        tap("Confirm delivery")
        tap("Grant permission")
        allow()
        camera("MC-1003", jpeg("first"))
        // Robolectric gives no location, so the confirm goes ahead without coordinates, and
        // proof.lat stays null further down.
        waitFor("No GPS fix (will confirm without coordinates)")
        compose.onNodeWithContentDescription("Delivery proof").assertExists()
        tap("Retake")
        val photo = jpeg("second")
        camera("MC-1003", photo)
        compose.onNodeWithText("Delivery note (optional)").performTextInput("Left with neighbour")
        tap("Confirm Delivery")
        waitFor("1 action(s) waiting to sync")
        networkUp()
        // Waits for server status 4 and for two nodes that read Delivered.
        waitUntil { order("MC-1003").status == 4 && compose.onAllNodesWithText("Delivered").fetchSemanticsNodes().size == 2 }
        val proof = order("MC-1003").proof!!
        assertEquals("Left with neighbour", proof.note)
        assertEquals(null, proof.lat)
        // single fails unless exactly one file was uploaded, so the discarded first photo never
        // reached the server.
        val (id, bytes) = api.uploads.entries.single()
        assertEquals(api.baseUrl + "uploads/$id.jpg", proof.photoUrl)
        assertArrayEquals(photo.readBytes(), bytes)
    }

    /**
     * A push with an orderCode data field posts a notification whose tap opens that order, whether
     * the app is closed or running, and also schedules a sync.
     */
    @Test fun pushNotificationOpensItsOrderColdAndRunningAndSchedulesSync() {
        signedIn()
        // Closing the activity makes the first tap below a cold start.
        scenario.close()
        listOf("MC-1001", "MC-1002").forEach { code ->
            Robolectric.buildService(CarrierMessagingService::class.java).create().get()
                .onMessageReceived(RemoteMessage.Builder("app").setMessageId("m-$code").addData("orderCode", code).build())
        }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Every posted notification uses the channel named by fcm_channel_id.
        assertEquals(listOf(app.getString(R.string.fcm_channel_id)), posted.allNotifications.map { it.channelId }.distinct())
        // Finds the notification by the hash of its message id, fires its content intent and
        // returns the activity intent Robolectric recorded.
        fun tapped(code: String): Intent = posted.getNotification("m-$code".hashCode()).contentIntent.send().let { shadowOf(app).nextStartedActivity }
        scenario = ActivityScenario.launch(tapped("MC-1001"))  // the older one, with the app not running
        waitFor("2× Arroz 5 kg")
        // The second tap reaches the running activity through onNewIntent instead of a new launch.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tapped("MC-1002")) }
        waitFor("1× Combo básico")
        // At least one SyncWorker job is still pending after the pushes.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(SyncWorker::class.java.name).get().any { !it.state.isFinished })
    }

    @Test fun actionsFollowStatusAndOwnership() {
        // Builds a CarrierOrder in each status with the given ownership and returns the statuses
        // for which the rule holds.
        fun allowed(mine: Boolean, rule: CarrierOrder.() -> Boolean) =
            OrderStatus.entries.filter { CarrierOrder("X", it, 0.0, null, null, null, mine, null, emptyList()).rule() }
        assertEquals(listOf(Paid, Preparing), allowed(false) { canAccept })
        // All three lists are empty: an order that is already mine cannot be accepted again, and
        // someone else's order can be neither started nor confirmed.
        assertEquals(listOf<OrderStatus>(), allowed(true) { canAccept } + allowed(false) { canStartDelivery } + allowed(false) { canConfirm })
        assertEquals(listOf(Preparing), allowed(true) { canStartDelivery })
        assertEquals(listOf(Preparing, OutForDelivery), allowed(true) { canConfirm })
    }

    /**
     * Covers how drainQueue treats rejected, failing and unknown actions, and what the confirm
     * request carries.
     */
    @Test fun drainDropsRejectedKeepsFailedInOrderAndSendsTheConfirmPayload() {
        signedIn()
        val photo = jpeg("proof")
        // Queues an accept on MC-1004, a start on MC-1001 (not this carrier's) and a confirm on
        // MC-1003 with coordinates, a note and a photo.
        offMain { repo.accept("MC-1004"); repo.startDelivery("MC-1001"); repo.confirmDelivery("MC-1003", ConfirmPayload(45.5, -73.6, "Back door", photo.path)) }
        // Neither refused action changed the cached status: MC-1001 is still Paid and MC-1004
        // still Delivered.
        assertEquals(listOf(Paid, Delivered), offMain { listOf("MC-1001", "MC-1004").map { repo.observeOrder(it).first()!!.status } })
        assertTrue(offMain { repo.drainQueue() })  // two 409s dropped, the confirm sent
        val proof = order("MC-1003").proof!!
        // Every field of the ConfirmPayload arrives in the proof, and the photo path becomes the
        // URL of its upload.
        assertEquals(listOf(45.5, -73.6, "Back door", api.baseUrl + "uploads/${api.uploads.keys.single()}.jpg"),
            listOf(proof.lat, proof.lng, proof.note, proof.photoUrl))
        // With an empty queue and fail-fast set, this server answers every request with 503.
        val down = MockWebServer().apply { dispatcher = QueueDispatcher().apply { setFailFast(MockResponse().setResponseCode(503)) } }
        app.container.settingsStore.setApiBase(down.url("/").toString())
        // Accept is queued before start, and in that order both fail against the 503 server.
        offMain { repo.accept("MC-1001"); repo.startDelivery("MC-1001") }
        val sync = networkUp()
        waitUntil { WorkManager.getInstance(app).getWorkInfoById(sync).get()!!.run { runAttemptCount == 1 && state == ENQUEUED } }  // to retry
        // The first action has one attempt and the second none, so the drain stopped at the first
        // failure and left the rest untouched.
        assertEquals(listOf(1, 0), offMain { app.container.database.pendingActionDao().all().map { it.attempts } })
        assertEquals(4, offMain { repo.observeOrders().first().size })  // the failed refresh kept the cache
        down.shutdown()
        app.container.settingsStore.setApiBase(api.baseUrl)
        assertTrue(offMain { repo.drainQueue() })
        assertEquals(3, order("MC-1001").status)  // accept went before start
        // A RETURN row is inserted directly at the head of the queue, with an accept behind it.
        offMain { app.container.database.pendingActionDao().enqueue(PendingActionEntity(orderCode = "MC-1002", type = "RETURN", payloadJson = null, createdAt = 0)); repo.accept("MC-1002") }
        assertFalse(offMain { repo.drainQueue() })  // an unknown type stops the queue and stays
        assertEquals(listOf("RETURN", "ACCEPT"), offMain { app.container.database.pendingActionDao().all().map { it.type } })
        // The server never received the accept queued behind RETURN.
        assertEquals(1, order("MC-1002").status)
    }

    /**
     * Launches, grants the permission the app asks for at start, signs in as carrier-1 and waits
     * until MC-1003 shows on the Deliveries tab.
     */
    private fun signedIn() {
        launch()
        allow()  // the notification permission asked at start
        signIn("carrier-1")
        waitForTab("Deliveries")
        waitFor("MC-1003")
    }

    /** The system's permission dialog for the app's pending request: the user allows all it asks. */
    private fun allow() {
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        // Waits until the activity has started the permission request for a result.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        val names = asked.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(app).grantPermissions(*names)
        // An all-zero results array means every permission was granted (PERMISSION_GRANTED is 0).
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
            Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size)))
    }

    /** The camera's part: the photo file reaches the callback the screen gave CameraCapture (its model's onPhotoCaptured). */
    private fun camera(code: String, photo: File) {
        // Depth-first search returning the first PreviewView in the view tree, or null if there is
        // none.
        fun find(v: View): PreviewView? = v as? PreviewView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        lateinit var screen: ViewModelStoreOwner  // the viewfinder's back-stack entry
        waitFor("Take photo")
        // The PreviewView's lifecycle owner is the viewfinder's back-stack entry, which also owns
        // the screen's view models.
        scenario.onActivity { screen = find(it.window.decorView)!!.findViewTreeLifecycleOwner() as ViewModelStoreOwner }
        // This factory throws, so the lookup below succeeds only if the screen has already created
        // the model.
        val none = object : ViewModelProvider.Factory { override fun <T : ViewModel> create(modelClass: Class<T>): T = error("no model") }
        // The model is stored under the order code as its key.
        val model = ViewModelProvider(screen, none)[code, ConfirmViewModel::class.java]
        // runOnIdle runs the callback on the main thread once Compose is idle, as the camera
        // callback would arrive.
        compose.runOnIdle { model.onPhotoCaptured(photo) }
        waitFor("Retake")
    }

    /**
     * Each file's bytes include its name, so photos made under different names differ and the
     * upload check can tell them apart.
     */
    private fun jpeg(name: String) = File(app.cacheDir, "$name.jpg").apply { writeBytes(byteArrayOf(-1, -40) + name.toByteArray() + byteArrayOf(-1, -39)) }

    /** WorkManager's scheduler: the network comes up for the queued sync. */
    private fun networkUp(): UUID {
        // single fails unless exactly one SyncWorker job is still unfinished.
        val work = WorkManager.getInstance(app).getWorkInfosByTag(SyncWorker::class.java.name).get().single { !it.state.isFinished }
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        return work.id
    }

    /** Runs app code off the main thread (AppAuth answers there) while the main looper keeps running. */
    private fun <T> offMain(block: suspend () -> T): T {
        var result: Result<T>? = null
        // runCatching keeps any exception so getOrThrow can rethrow it on the test thread.
        thread { result = runCatching { runBlocking { block() } } }
        waitUntil { result != null }
        return result!!.getOrThrow()
    }
}
