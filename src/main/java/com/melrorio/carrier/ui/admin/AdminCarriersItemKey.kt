/*
 * Maps a list index to its item's key using the given key function.
 */
package com.melrorio.carrier.ui.admin

private class AdminCarriersItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(
            items[index]
        )
    }
}
