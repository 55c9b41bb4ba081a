package com.melrorio.carrier.ui.admin

// Default content type for list items: no content type.
private object AdminCarriersItemsDefault1 : (Any?) -> Nothing? {
    /**
     * Returning null means every item gets no content type.
     */
    override fun invoke(p1: Any?) = null
}
