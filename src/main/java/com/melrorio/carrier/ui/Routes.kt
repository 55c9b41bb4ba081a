/*
 * Navigation route strings for carrier, customer, address-book, admin and account screens.
 * Patterns with a braced segment declare a path argument, and each builder function fills that
 * segment to produce a concrete route.
 */
package com.melrorio.carrier.ui

object Routes {
    const val DELIVERIES = "deliveries"
    const val ORDER = "order/{code}"
    const val STORE = "store"
    const val PRODUCT = "product/{id}"
    const val CART = "cart"
    const val CHECKOUT = "checkout"

    /**
     * For example, product(7) returns "product/7", which matches the PRODUCT pattern.
     */
    fun product(id: Int) = "product/$id"
    fun order(code: String) = "order/$code"

    // Customer flow
    const val MYORDER = "myorder/{code}"
    const val COMBOS = "combos"                   // browse combos
    const val COMBO = "combo/{slug}"              // combo detail
    const val CONFIRM = "confirm/{code}"
    fun combo(slug: String) = "combo/$slug"
    fun confirm(code: String) = "confirm/$code"
    fun myOrder(code: String) = "myorder/$code"

    // Delivery address book
    const val RECIPIENTS = "recipients"
    const val RECIPIENT_NEW = "recipient/new"
    const val RECIPIENT_EDIT = "recipient/edit/{id}"
    fun recipientEdit(id: Int) = "recipient/edit/$id"

    // Admin
    const val ADMIN = "admin"
    const val ADMIN_ORDERS = "admin/orders"
    const val ADMIN_CARRIERS = "admin/carriers"
    const val ADMIN_INVENTORY = "admin/inventory"

    // Account / settings
    const val ACCOUNT = "account"
    const val SETTINGS = "settings"
    const val MYORDERS = "myorders"
}
