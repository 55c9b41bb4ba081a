/*
 * Maps cart kinds to wire strings, falling back to PRODUCT when unmatched.
 */
package com.melrorio.carrier.data

enum class CartKind(val wire: String) {
    PRODUCT("product"),
    COMBO("combo");

    companion object {
        fun fromWire(s: String): CartKind = values().firstOrNull { it.wire == s } ?: PRODUCT
    }
}
