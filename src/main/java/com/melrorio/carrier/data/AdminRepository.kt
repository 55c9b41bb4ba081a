/*
 * Gives the admin screens suspend calls that forward to AdminApi and build the request bodies.
 * Optional text fields are trimmed to null when blank before sending, so null and whitespace-only
 * input reach the API the same way. Required fields and numeric ids go through unchanged.
 */
package com.melrorio.carrier.data

import com.melrorio.carrier.data.api.AdjustBody
import com.melrorio.carrier.data.api.AdminApi
import com.melrorio.carrier.data.api.AdminCarrierDto
import com.melrorio.carrier.data.api.AdminOrderDto
import com.melrorio.carrier.data.api.AdminStatsDto
import com.melrorio.carrier.data.api.AdminUserDto
import com.melrorio.carrier.data.api.ApiClient
import com.melrorio.carrier.data.api.AssignBody
import com.melrorio.carrier.data.api.CarrierPatchBody
import com.melrorio.carrier.data.api.CarrierUpsertBody
import com.melrorio.carrier.data.api.IdResponse
import com.melrorio.carrier.data.api.InventoryListDto
import com.melrorio.carrier.data.api.OrderStatusDto
import com.melrorio.carrier.data.api.RestockBody
import com.melrorio.carrier.data.api.WarehouseDto

class AdminRepository(private val apiClient: ApiClient) {
    /**
     * This is a getter, not a stored field, so apiClient.admin() is read again on every call.
     */
    private val api: AdminApi get() = apiClient.admin()

    suspend fun stats(): AdminStatsDto = api.stats()

    /**
     * The null default is forwarded as is, with no filter value chosen here.
     */
    suspend fun inventory(lowStock: Boolean? = null): InventoryListDto = api.inventory(lowStock = lowStock)

    /**
     * For the note, "   " becomes null while "damaged" is sent unchanged.
     */
    suspend fun restock(productId: Int, qty: Int, note: String?): IdResponse =
        api.restock(RestockBody(productId, qty, note.takeIf { !it.isNullOrBlank() }))

    /**
     * Only note is blank-checked, so an empty reason is still sent as an empty string.
     */
    suspend fun adjust(productId: Int, delta: Int, reason: String, note: String?): IdResponse =
        api.adjust(AdjustBody(productId, delta, reason, note.takeIf { !it.isNullOrBlank() }))

    suspend fun orders(status: String? = null): List<AdminOrderDto> = api.orders(status = status)

    suspend fun cancel(code: String): OrderStatusDto = api.cancel(code)

    suspend fun assign(code: String, carrierId: Int): OrderStatusDto = api.assign(code, AssignBody(carrierId))

    /**
     * A blank search is sent as null, the same as passing no search.
     */
    suspend fun users(search: String?): List<AdminUserDto> =
        api.users(search.takeIf { !it.isNullOrBlank() })

    suspend fun carriers(): List<AdminCarrierDto> = api.carriers()

    /**
     * phone is normalized like the notes, and a null warehouseId is passed through.
     */
    suspend fun createCarrier(authSubject: String, displayName: String, phone: String?, warehouseId: Int?): IdResponse =
        api.createCarrier(CarrierUpsertBody(authSubject, displayName, phone.takeIf { !it.isNullOrBlank() }, warehouseId))

    /**
     * Only active is set in the patch body.
     */
    suspend fun setCarrierActive(id: Int, active: Boolean): IdResponse =
        api.patchCarrier(id, CarrierPatchBody(active = active))

    suspend fun warehouses(): List<WarehouseDto> = api.warehouses()
}
