package com.melrorio.carrier.ui

/**
 * A deep link waiting to be handled:
 *  - `code`: the navigation target.
 *  - `customer`: whether it opens in the customer view.
 */
data class PendingDeepLink(val code: String, val customer: Boolean)
