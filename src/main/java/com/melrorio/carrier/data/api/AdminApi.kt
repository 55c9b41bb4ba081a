/*
 * Declares Retrofit suspend endpoints for the admin area: stats, carriers, users, orders,
 * warehouses and inventory. Paths have no leading slash, so each resolves relative to the Retrofit
 * base URL. Each call suspends until the JSON body is decoded into its return type, and throws on
 * a non-2xx response.
 */
package com.melrorio.carrier.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AdminApi {
    @GET("api/admin/stats")
    suspend fun stats(): AdminStatsDto

    @GET("api/admin/carriers")
    suspend fun carriers(): List<AdminCarrierDto>

    @POST("api/admin/carriers")
    suspend fun createCarrier(@Body body: CarrierUpsertBody): IdResponse

    @PATCH("api/admin/carriers/{id}")
    suspend fun patchCarrier(@Path("id") id: Int, @Body body: CarrierPatchBody): IdResponse

    @GET("api/admin/users")
    suspend fun users(@Query("search") search: String? = null): List<AdminUserDto>

    /**
     * Null query arguments are left out of the URL, so a call with the defaults sends neither
     * status nor limit.
     */
    @GET("api/admin/orders")
    suspend fun orders(@Query("status") status: String? = null, @Query("limit") limit: Int? = null): List<AdminOrderDto>

    @GET("api/admin/warehouses")
    suspend fun warehouses(): List<WarehouseDto>

    @GET("api/admin/inventory")
    suspend fun inventory(
        @Query("warehouseId") warehouseId: Int? = null,
        @Query("lowStock") lowStock: Boolean? = null,
    ): InventoryListDto

    @POST("api/admin/inventory/adjust")
    suspend fun adjust(@Body body: AdjustBody): IdResponse

    @POST("api/admin/inventory/restock")
    suspend fun restock(@Body body: RestockBody): IdResponse

    /**
     * The code string is URL-encoded into the path segment.
     */
    @POST("api/admin/orders/{code}/assign")
    suspend fun assign(@Path("code") code: String, @Body body: AssignBody): OrderStatusDto

    @POST("api/admin/orders/{code}/cancel")
    suspend fun cancel(@Path("code") code: String): OrderStatusDto
}
