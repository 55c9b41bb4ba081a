/*
 * Room queries over cart_items that address single rows by their (kind, refId) key and expose the
 * whole cart and its total quantity as flows.
 */
package com.melrorio.carrier.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** Cart data-access. */
@Dao
interface CartDao {
    @Query("SELECT * FROM cart_items ORDER BY addedAt DESC")
    fun observeAll(): Flow<List<CartItemEntity>>

    @Query("SELECT * FROM cart_items WHERE kind = :kind AND refId = :refId")
    suspend fun get(kind: String, refId: Int): CartItemEntity?

    @Upsert
    suspend fun upsert(item: CartItemEntity)

    /**
     * Changes nothing when no row matches the key; it never inserts.
     */
    @Query("UPDATE cart_items SET qty = :qty WHERE kind = :kind AND refId = :refId")
    suspend fun setQty(kind: String, refId: Int, qty: Int)

    @Query("DELETE FROM cart_items WHERE kind = :kind AND refId = :refId")
    suspend fun delete(kind: String, refId: Int)

    @Query("DELETE FROM cart_items")
    suspend fun clear()

    /**
     * SUM over an empty table yields NULL, hence the nullable Int; rows with qty 2 and 3 emit 5.
     */
    @Query("SELECT SUM(qty) FROM cart_items")
    fun observeCount(): Flow<Int?>
}
