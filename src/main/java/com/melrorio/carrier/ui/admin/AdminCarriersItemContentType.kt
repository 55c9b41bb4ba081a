/*
 * Maps a list index to its item's content type by applying the given function.
 */
package com.melrorio.carrier.ui.admin

private class AdminCarriersItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(
            items[index]
        )
    }
}
