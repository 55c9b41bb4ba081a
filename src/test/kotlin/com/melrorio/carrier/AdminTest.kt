package com.melrorio.carrier

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

/** The admin's home, orders, inventory and carriers, signed in as admin-1 against the API stand-in. */
// 320dp wide: any wider and a text field in a dialog never lets Compose idle (robolectric#8460); tall enough for every row.
@Config(qualifiers = "w320dp-h1400dp")
class AdminTest : AppTest() {
    private fun signInAdmin(first: String? = null) {
        launch()
        first?.let {  // someone else signs in and calls the API first, so the admin's user search finds them
            signIn(it); tap("My orders"); waitUntil { it in api.callers }
            back(); tap("Sign out")
        }
        signIn("admin-1")
    }

    /** Every text on screen (dialogs included), in order, joined by "|". */
    private fun screen() = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().joinToString("|") { texts(it) }
    private fun texts(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.map(::texts).filter { it.isNotEmpty() })
            .joinToString("|")

    private fun shows(vararg parts: String) = parts.forEach { part ->
        runCatching { waitUntil { part in screen() } }.onFailure { throw AssertionError("no \"$part\" in: ${screen()}") }
    }

    private fun back() = compose.onNodeWithContentDescription("Back").performClick()
    private fun field(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    private fun nth(text: String, i: Int) { waitFor(text); compose.onAllNodesWithText(text)[i].performClick() }

    @Test fun homeShowsStatsRefreshesOpensItsScreensAndSignsOut() {
        signInAdmin()
        shows("Items sold|7|Revenue|CA$68.24|Low stock|2|Orders by status|Paid|2|Preparing|1|Delivered|1")
        api.products[4].stockQty = 5
        compose.onNodeWithContentDescription("Refresh").performClick()
        shows("Low stock|3|")
        tap("Orders"); shows("MC-1004"); back()
        tap("Inventory"); shows("PARA-500"); back()
        tap("Accounts and payouts"); shows("Cora Former"); back()
        tap("Sign out")
        shows("Arroz 5 kg")
        tab("Admin").assertDoesNotExist()
    }

    @Test fun ordersAssignToAnActiveCarrierAndCancel() {
        signInAdmin()
        tap("Orders")
        shows("MC-1002|Paid|2 items · CA$25.99 · no carrier|Assign|Cancel order|MC-1001|Paid|2 items · CA$25.00 · no carrier",
            "MC-1003|Preparing|2 items · CA$10.50 · Carl Carrier|Assign|Cancel order|MC-1004|Delivered|1 items · CA$6.75 · Carl Carrier")
        nth("Assign", 0)
        shows("Assign MC-1002|Carl Carrier|Cancel")
        assertFalse("Cora Former" in screen())
        tap("Carl Carrier")
        shows("MC-1002|Preparing|2 items · CA$25.99 · Carl Carrier")
        assertEquals(1, api.orders[1].carrierId)
        nth("Cancel order", 1)
        shows("MC-1001|Cancelled|2 items · CA$25.00 · no carrier|MC-1003")
        assertEquals(5, api.orders[0].status)
        assertEquals(42, api.products[0].stockQty)
    }

    @Test fun inventoryFilterRestockAndAdjust() {
        signInAdmin()
        val release = hold("inventory")
        tap("Inventory")
        compose.onNode(isToggleable()).performClick()  // while the first load is in flight
        release()
        waitUntil { "RICE-5KG" !in screen() }
        compose.onNode(isToggleable()).performClick()
        shows("Arroz 5 kg|RICE-5KG · stock 40|", "Aceite 1 L|OIL-1L · stock 3 · LOW|")
        compose.onNode(isToggleable()).performClick()
        waitUntil { "RICE-5KG" !in screen() }
        shows("OIL-1L · stock 3 · LOW|Restock|Adjust|Pasta dental|PASTE-100 · stock 0 · LOW|Restock|Adjust")
        nth("Restock", 0)
        field("Quantity", "10"); field("Note (optional)", "  ")
        tap("Save")
        waitUntil { "OIL-1L" !in screen() }  // 13 is no longer low stock
        assertEquals(13, api.products[1].stockQty)
        assertEquals(null, api.movements.last().note)
        compose.onNode(isToggleable()).performClick()
        shows("SOAP-4 · stock 25|")
        nth("Adjust", 2)
        field("Change (+/−)", "-5"); field("Reason", " damaged "); field("Note (optional)", "box torn")
        tap("Save")
        shows("SOAP-4 · stock 20|")
        assertEquals(listOf(-5, "damaged", "box torn"), api.movements.last().let { listOf(it.delta, it.reason, it.note) })
    }

    @Test fun carriersSwitchAndAddSignedInUsers() {
        signInAdmin(first = "customer-1")
        tap("Accounts and payouts")
        shows("Carl Carrier|+1 416 555 0101 · Toronto Central|", "Cora Former|+1 514 555 0102 · Montreal East")
        val switches = compose.onAllNodes(isToggleable())
        switches[1].assertIsOff().performClick()
        waitUntil { api.carriers[1].active && runCatching { switches[1].assertIsOn() }.isSuccess }
        switches[0].performClick()
        waitUntil { !api.carriers[0].active && runCatching { switches[0].assertIsOff() }.isSuccess }

        compose.onNodeWithContentDescription("Add carrier").performClick()
        field("Email or name", "a")
        shows("Type at least 2 characters")
        field("Email or name", "ana")
        tap("Ana Customer")
        field("Display name", "Ana Rider"); field("Phone (optional)", " +1 416 555 0199 ")
        tap("Montreal East"); tap("Add")
        shows("Ana Rider|+1 416 555 0199 · Montreal East")
        api.carriers.last().run { assertEquals(listOf("customer-1", "+1 416 555 0199", 2, true), listOf(authSubject, phone, warehouseId, active)) }

        compose.onNodeWithContentDescription("Add carrier").performClick()
        field("Email or name", "ada")
        tap("Ada Admin"); tap("Add")  // a blank phone goes as null
        shows("Ada Admin|")
        assertEquals(listOf("admin-1", null, null), api.carriers.last().run { listOf(authSubject, phone, warehouseId) })
    }

    @Test fun failedLoadAndRejectedActionsShowTheirErrors() {
        identity.accessTokenSeconds = 0  // tokens the API refuses
        signInAdmin()
        shows("Couldn't load stats: HTTP 401", "Items sold|—|")
        identity.accessTokenSeconds = 3600
        compose.onNodeWithContentDescription("Refresh").performClick()  // the failed load let go of the guard
        shows("Items sold|7|")
        assertFalse("Couldn't load" in screen())

        tap("Orders"); shows("MC-1002|Paid")
        nth("Assign", 0); shows("Carl Carrier")
        api.carriers[0].active = false
        tap("Carl Carrier")
        shows("Action failed: HTTP 409", "MC-1002|Paid|2 items · CA$25.99 · no carrier")
        back()

        tap("Inventory")
        nth("Adjust", 3)
        field("Change (+/−)", "-1"); field("Reason", "lost")
        tap("Save")
        shows("Action failed: HTTP 400", "PASTE-100 · stock 0 · LOW")
        back()

        tap("Accounts and payouts"); shows("Cora Former")
        api.carriers.removeAt(1)
        compose.onAllNodes(isToggleable())[1].performClick()
        shows("Action failed: HTTP 404", "Cora Former")
    }
}
