/*
 * Signs in as customer-1 and drives the storefront flows that need an account, checking results
 * both on screen and in the fake server's recipients and orders lists. Small helpers type into
 * labelled fields, wait for text to disappear and bring the activity back to the front as if the
 * user returned from a browser. Payment runs on a hosted page: the test reads the URL the app
 * opened, marks the order paid on the server, and then resumes the activity.
 */
package com.melrorio.carrier

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.melrorio.carrier.data.api.CheckoutLine
import com.melrorio.carrier.data.api.CheckoutRequest
import com.melrorio.carrier.data.api.CountryDto
import com.melrorio.carrier.data.api.RecipientUpsertRequest
import com.melrorio.carrier.stubs.Recipient
import com.melrorio.carrier.ui.checkout.RecipientFormViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Recipients, checkout with payment, my orders and the order-return link, signed in. */
class CustomerOrdersTest : AppTest() {

    private fun start() { launch(); signIn("customer-1") }
    /**
     * Waits until no node shows exactly this text.
     */
    private fun gone(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Targets the editable field that carries the label, so buttons with the same text are
     * skipped.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    private fun back() = compose.onNodeWithContentDescription("Back").performClick()
    /**
     * Moving to STARTED and then RESUMED replays what the activity goes through when the user
     * comes back from the payment page.
     */
    private fun returnToApp() { scenario.moveToState(Lifecycle.State.STARTED); scenario.moveToState(Lifecycle.State.RESUMED) }
    /**
     * An explicit VIEW intent to MainActivity with the order code in the order query parameter.
     */
    private fun link(code: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://storefront.example/order-return?order=$code"), app, MainActivity::class.java)

    @Test fun recipientsListAddEditDelete() {
        start()
        tap("Recipients")
        waitFor("Calle 23 #456, Vedado, La Habana, Cuba")
        compose.onNodeWithContentDescription("Add recipient").performClick()
        waitFor("Santiago de Cuba")  // the first country's cities
        tap("Save")
        // Saving the empty form shows the validation message instead of calling the server.
        waitFor("Name, phone, address and city are required.")
        // Picking México swaps the city list; no Cuban city may remain.
        tap("México")
        waitFor("Guadalajara")
        compose.onNodeWithText("La Habana").assertDoesNotExist()
        tap("Guadalajara")
        type("Full name", "Juan López"); type("Phone", "+52 33 1234"); type("Address", "Av. Juárez 10")
        tap("Save")
        waitFor("Av. Juárez 10, Guadalajara, Mexico")
        tap("Juan López")
        // Opening a saved recipient preselects both its city and its country.
        waitUntil { compose.onAllNodes(hasText("Guadalajara") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("México") and isSelected()).assertExists()
        type("Address", "Av. Juárez 12")
        tap("Save")
        waitFor("Av. Juárez 12, Guadalajara, Mexico")
        compose.onNodeWithContentDescription("Delete Juan López").performClick()
        gone("Juan López")
        // After the delete, only the seeded recipient remains on the server.
        assertEquals(listOf("María Pérez"), api.recipients.map { it.details.fullName })
    }

    @Test fun editFormPicksTheCountryByNameElseByCity() {
        start()
        // A recipient with id 50 and city 4, placed directly on the fake server.
        api.recipients += Recipient(50, "customer-1", RecipientUpsertRequest("Juan", "+52 1", null, 4, "Av. 1"))
        // Builds a fresh form model for recipient 50, waits until city 4 is selected and returns
        // the country it selected.
        fun picked() = RecipientFormViewModel(app.container.storefrontRepository, 50).state
            .also { s -> waitUntil { s.value.selectedCityId == 4 } }.value.selectedCountryId
        assertEquals(2, picked())
        api.countries[1] = CountryDto(2, "MX", "Méjico", "United Mexican States")  // not the names the app keeps
        // With country names the app does not know, the country is still found through the city.
        assertEquals(2, picked())
    }

    @Test fun checkoutPaysOnTheHostedPageThenShowsThePlacedOrder() {
        start()
        tab("Store").performClick()
        tap("Arroz 5 kg"); tap("Add to cart"); waitFor("Added to cart"); back()
        tap("Combos"); tap("Combo básico"); tap("Buy Now")
        tap("Checkout")
        waitFor("María Pérez")
        // 12.50 for the rice plus 21.00 for the combo gives 33.50.
        waitFor("1× Arroz 5 kg"); waitFor("1× Combo básico"); waitFor("CA$33.50")
        tap("+ Add a recipient")
        tap("Santiago de Cuba")
        type("Full name", "Luis Gómez"); type("Phone", "+53 5 111"); type("Address", "Calle 1")
        tap("Save")
        waitFor("Luis Gómez")
        tap("Place order & pay")
        waitFor("Almost there")
        val order = api.orders.last()
        // The app opened the payment page for the new order's code.
        assertEquals(api.baseUrl + "pay/" + order.code, shadowOf(app).nextStartedActivity.dataString)
        assertEquals("Luis Gómez", order.recipient.fullName)  // the new recipient came back selected
        // The first line is product 1 and the second combo 1.
        assertEquals(listOf(null to 1, 1 to null), order.items.map { it.productId to it.comboId })
        while (shadowOf(app).nextStartedActivity != null) Unit  // the sign-in's
        scenario.recreate()  // the phone is turned
        waitFor("Almost there")
        // Recreating the activity must not open the payment page a second time.
        assertEquals(null, shadowOf(app).nextStartedActivity)  // the payment page opens once
        // While the server still has the order unpaid, returning keeps the waiting screen.
        returnToApp()
        waitFor("Almost there")
        // Once the server marks the order paid, the next resume shows the confirmation and, below,
        // an empty cart.
        order.status = 1
        returnToApp()
        waitFor("Order placed!")
        waitFor("Order ${order.code} — CA$33.50 paid.")
        tap("View order")
        waitFor("Order ${order.code}")
        waitFor("Payment: paid", substring = true)
        back()
        tab("Cart").performClick()
        waitFor("Your cart is empty.")
    }

    @Test fun checkoutErrorsReadAsPlainMessages() {
        start()
        // Calls checkout with the given lines and recipient and returns the failure's message, or
        // null on success.
        fun error(vararg lines: CheckoutLine, recipient: Int = 1) = runBlocking {
            app.container.storefrontRepository.checkout(CheckoutRequest(recipient, lines.toList()))
        }.exceptionOrNull()?.message
        assertEquals("Your cart is empty.", error())
        assertEquals("Please choose a delivery recipient.", error(CheckoutLine(1, null, 1), recipient = 99))
        // Product 2 has 3 in stock, so a quantity of 4 is refused.
        assertEquals("An item just went out of stock. Adjust your cart and retry.", error(CheckoutLine(2, null, 4)))
        assertEquals("An item is no longer available. Remove it and retry.", error(CheckoutLine(99, null, 1)))
        assertEquals("A combo is no longer available. Remove it and retry.", error(CheckoutLine(null, 99, 1)))
        // An error code with no plain message is shown after a Checkout failed: prefix.
        assertEquals("Checkout failed: invalid_qty", error(CheckoutLine(1, null, 0)))
    }

    @Test fun myOrdersListAndDetail() {
        start()
        tap("My orders")
        listOf("MC-1001", "MC-1003", "MC-1004").forEach { waitFor(it) }
        tap("MC-1002")
        waitFor("Order MC-1002")
        listOf("1× Combo básico", "CA$21.00", "1× Jabón x4", "CA$4.99", "María Pérez", "+53 5555 1234",
            "Calle 23 #456, Vedado, La Habana, La Habana").forEach { waitFor(it) }  // the detail loads after the title
        assertEquals(2, compose.onAllNodesWithText("CA$25.99").fetchSemanticsNodes().size)  // subtotal, total
        waitFor("Payment: paid", substring = true)
    }

    /**
     * A link opens the order both while the app runs (onNewIntent) and as the launch intent of a
     * cold start.
     */
    @Test fun orderReturnLinkOpensTheOrderWhileRunningAndAtLaunch() {
        start()
        scenario.onActivity {
            val launcher = it.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link("MC-1003"))
            it.intent = launcher  // ActivityScenario knows its activity by the intent it was launched with
        }
        waitFor("Order MC-1003"); waitFor("2× Paracetamol 500 mg")
        scenario.close()
        // Runs the Application's onCreate again before the cold launch.
        app.onCreate()
        scenario = ActivityScenario.launch(link("MC-1001"))
        waitFor("Order MC-1001"); waitFor("2× Arroz 5 kg")
    }
}
