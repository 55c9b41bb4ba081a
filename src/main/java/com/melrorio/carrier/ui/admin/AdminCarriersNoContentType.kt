package com.melrorio.carrier.ui.admin

// Default content type for list items: no content type.
private object AdminCarriersNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null means every item gets no content type.
     */
    override fun invoke(item: Any?) = null
}
