/*
 * Wraps the cart DAO, exposing rows as flows of CartLine lists, item count and subtotal, with
 * writes keyed by the kind's wire string and id. Adding an existing item raises its quantity
 * rather than inserting another row; a quantity of zero or less deletes it.
 */
package com.melrorio.carrier.data

import com.melrorio.carrier.data.db.AppDatabase
import com.melrorio.carrier.data.db.CartItemEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class CartRepository(db: AppDatabase) {
    private val dao = db.cartDao()

    fun observeCart(): Flow<List<CartLine>> =
        dao.observeAll().map { rows -> rows.map { it.toLine() } }

    /**
     * A null count from the DAO is reported as 0.
     */
    fun observeCount(): Flow<Int> = dao.observeCount().map { it ?: 0 }

    /**
     * Sums unit price times quantity per row, e.g. 2 × 3.50 plus 1 × 4.00 gives 11.00.
     */
    fun observeSubtotal(): Flow<Double> =
        dao.observeAll().map { rows -> rows.sumOf { it.unitPriceCad * it.qty } }

    suspend fun add(
        kind: CartKind, id: Int, slug: String?,
        nameEs: String, nameEn: String,
        imageUrl: String?, unitPriceCad: Double, qty: Int = 1,
        addedAt: Long
    ) {
        val existing = dao.get(kind.wire, id)
        if (existing != null) {
            // Only the summed quantity is passed, so the other arguments are not written for an
            // existing row.
            dao.setQty(kind.wire, id, existing.qty + qty)
        } else {
            dao.upsert(
                CartItemEntity(
                    kind = kind.wire, refId = id, slug = slug,
                    nameEs = nameEs, nameEn = nameEn, imageUrl = imageUrl,
                    unitPriceCad = unitPriceCad, qty = qty, addedAt = addedAt
                )
            )
        }
    }

    suspend fun setQty(kind: CartKind, id: Int, qty: Int) {
        if (qty <= 0) dao.delete(kind.wire, id) else dao.setQty(kind.wire, id, qty)
    }

    suspend fun remove(kind: CartKind, id: Int) {
        dao.delete(kind.wire, id)
    }

    suspend fun clear() {
        dao.clear()
    }

    private fun CartItemEntity.toLine() = CartLine(
        kind = CartKind.fromWire(kind), id = refId, slug = slug,
        nameEs = nameEs, nameEn = nameEn, imageUrl = imageUrl,
        unitPriceCad = unitPriceCad, qty = qty
    )
}
