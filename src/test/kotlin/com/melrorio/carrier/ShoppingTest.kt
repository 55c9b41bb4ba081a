/*
 * Drives the signed-out store, product and combo screens and the cart against the fake server. UI
 * checks go through the Compose test rule, while the cart's contents and badge count are read from
 * cartRepository because the bottom bar hides its icons' semantics. Prices follow from the seed
 * data, for example rice at 12.50, oil at 6.75, soap at 4.99 and the basic combo at 21.00.
 */
package com.melrorio.carrier

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.melrorio.carrier.data.CartKind
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Store, product, combos and cart, signed out. */
class ShoppingTest : AppTest() {

    private fun gone(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /** The Cart tab's badge count (the bar clears its icons' semantics, so it is read where the badge reads it). */
    private fun badge() = runBlocking { app.container.cartRepository.observeCount().first() }
    /**
     * single fails unless the cart holds exactly one line.
     */
    private fun cartLine() = runBlocking { app.container.cartRepository.observeCart().first().single() }

    @Test fun storeFiltersByCategory() {
        launch()
        waitFor("Arroz 5 kg")
        compose.onNodeWithText("Bundles at a special price").assertExists()
        // Until release is called, the reply to the request for category 1 is held back.
        val release = hold("categoryId=1")
        tap("Abarrotes")
        tap("Higiene")  // before Abarrotes' products came back
        gone("Arroz 5 kg")
        waitFor("Pasta dental"); waitFor("Jabón x4")
        // The late category 1 reply must not replace the Higiene results shown after it.
        release()
        compose.onNodeWithText("Arroz 5 kg").assertDoesNotExist()
        compose.onNodeWithText("Paracetamol 500 mg").assertDoesNotExist()
        tap("All")
        waitFor("Arroz 5 kg")
        // With every combo inactive, the store shows no Combos section after a restart.
        api.combos.forEach { it.active = false }
        restart()
        waitFor("Arroz 5 kg")
        compose.onNodeWithText("Combos").assertDoesNotExist()
    }

    @Test fun failedLoadThenRetryBringsTheWholeStore() {
        // Nothing listens on port 1 of the loopback address, so the first load fails.
        app.container.settingsStore.setApiBase("http://127.0.0.1:1/")
        launch()
        waitFor("Couldn't load products", substring = true)
        app.container.settingsStore.setApiBase(api.baseUrl)
        tap("Retry")
        waitFor("Arroz 5 kg"); waitFor("Higiene"); waitFor("Combos")
    }

    @Test fun productAddToCartAndBuyNow() {
        launch()
        tap("Aceite 1 L")
        waitFor("Aceite vegetal.")
        compose.onNodeWithText("CA$6.75").assertExists()
        compose.onNodeWithText("In stock: 3").assertExists()
        tap("Add to cart")
        waitFor("Added to cart")
        tap("Buy now")
        waitFor("Subtotal")
        // Two oils at 6.75 make 13.50, shown on two nodes.
        assertEquals(2, compose.onAllNodesWithText("CA$13.50").fetchSemanticsNodes().size)
        val line = cartLine()
        assertEquals(listOf(CartKind.PRODUCT, 2, "Aceite 1 L", "Cooking oil 1 L", null, 6.75, 2),
            listOf(line.kind, line.id, line.nameEs, line.nameEn, line.imageUrl, line.unitPriceCad, line.qty))
        tab("Store").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        tap("Pasta dental")
        waitFor("Con flúor.")
        // An out-of-stock product disables both its stock button and Add to cart.
        compose.onNode(hasText("Out of stock") and hasClickAction()).assertIsNotEnabled()
        compose.onNodeWithText("Add to cart").assertIsNotEnabled()
    }

    @Test fun comboDetailAddToCartAndBuyNow() {
        launch()
        tap("Combos")
        waitFor("Paquete de cuidado")
        compose.onNodeWithText("CA$21.00").assertExists()
        tap("Combo básico")
        waitFor("Includes")
        listOf("Arroz 5 kg", "Aceite 1 L", "Jabón x4").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Add to Cart").performScrollTo().performClick()  // below the fold
        waitFor("Added to cart")
        tap("Buy Now")
        waitFor("Subtotal")
        // Two combos at 21.00 make 42.00.
        assertEquals(2, compose.onAllNodesWithText("CA$42.00").fetchSemanticsNodes().size)
        val line = cartLine()
        assertEquals(listOf(CartKind.COMBO, 1, "Combo básico", "Basic food combo", 21.0, 2),
            listOf(line.kind, line.id, line.nameEs, line.nameEn, line.unitPriceCad, line.qty))
    }

    @Test fun cartQuantitiesSubtotalAndBadge() {
        launch()
        tap("Arroz 5 kg"); tap("Add to cart"); waitFor("Added to cart")
        compose.onNodeWithContentDescription("Back").performClick()
        tap("Jabón x4"); tap("Buy now")
        // 12.50 for the rice plus 4.99 for the soap.
        waitFor("CA$17.49")
        assertEquals(2, badge())
        compose.onAllNodesWithText("+")[1].performClick()   // Arroz, the older line, is second
        // A second rice: 2 × 12.50 + 4.99 = 29.99.
        waitFor("CA$29.99")
        assertEquals(3, badge())
        compose.onAllNodesWithText("−")[0].performClick()   // Jabón from 1 to 0: removed
        gone("Jabón x4")
        // Only the two rice remain: 25.00.
        waitFor("CA$25.00")
        tap("Remove")
        waitFor("Your cart is empty.")
        assertEquals(0, badge())  // SUM over no rows is NULL
    }

    @Test fun cartQuantityRules() = runBlocking {
        val cart = app.container.cartRepository
        cart.add(CartKind.PRODUCT, 1, null, "Arroz 5 kg", "Rice 5 kg", null, 12.5, qty = 2, addedAt = 1)
        cart.add(CartKind.PRODUCT, 1, null, "Arroz", "Rice", null, 13.0, qty = 3, addedAt = 2)
        // The two adds merge into one line of 5, and 62.5 = 5 × 12.5 shows that the first add's
        // price is kept, not 13.0.
        assertEquals(listOf(5, 62.5), cart.observeCart().first().single().let { listOf(it.qty, it.lineTotal) })
        // A negative quantity removes the line, so the count drops to 0.
        cart.setQty(CartKind.PRODUCT, 1, -1)
        assertEquals(0, cart.observeCount().first())
    }

    @Test fun categoriesAndCountriesAreFetchedOnce() = runBlocking {
        val repo = app.container.storefrontRepository
        val first = repo.categories().getOrThrow() to repo.countries().getOrThrow()
        // The server's lists are emptied, so equal results on the second call show that both came
        // from the first fetch.
        api.categories.clear(); api.countries.clear()
        assertEquals(first, repo.categories().getOrThrow() to repo.countries().getOrThrow())
    }
}
