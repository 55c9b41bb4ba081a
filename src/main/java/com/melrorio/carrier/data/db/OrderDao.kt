/*
 * Room access to the carrier_orders cache: lookups by order code, plus list and single-order flows
 * that re-emit when the table changes. replaceAll empties and refills the table atomically, while
 * the upsert methods insert or update rows by primary key.
 */
package com.melrorio.carrier.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** Order cache data-access. */
@Dao
interface OrderDao {
    /**
     * Orders sharing a delivery date fall back to code order, so the list order is stable.
     */
    @Query("SELECT * FROM carrier_orders ORDER BY expectedDeliveryDate ASC, code ASC")
    fun observeAll(): Flow<List<OrderEntity>>

    @Query("SELECT * FROM carrier_orders WHERE code = :code")
    fun observe(code: String): Flow<OrderEntity?>

    @Query("SELECT * FROM carrier_orders WHERE code = :code")
    suspend fun get(code: String): OrderEntity?

    @Upsert
    suspend fun upsertAll(orders: List<OrderEntity>)

    @Upsert
    suspend fun upsert(order: OrderEntity)

    @Query("DELETE FROM carrier_orders")
    suspend fun clear()

    /**
     * Snapshot swap — clear + upsert in one transaction so concurrent
     * readers never see the empty mid-refresh state.
     */
    @Transaction
    suspend fun replaceAll(orders: List<OrderEntity>) {
        clear()
        // Cached orders missing from the new list stay deleted rather than lingering from earlier
        // refreshes.
        upsertAll(orders)
    }
}
