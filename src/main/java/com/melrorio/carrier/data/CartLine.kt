package com.melrorio.carrier.data

/** Flattened cart line (works for both products and combos). */
data class CartLine(
    val kind: CartKind,
    val id: Int,           // product id or combo id, i.e. refId
    val slug: String?,
    val nameEs: String,
    val nameEn: String,
    val imageUrl: String?,
    val unitPriceCad: Double,
    val qty: Int
) {
    /**
     * Computed on each read and not rounded, e.g. 2.5 × 3 = 7.5; qty zero gives 0.0.
     */
    val lineTotal: Double get() = unitPriceCad * qty
}
