/*
 * Retrofit interface of suspend HTTP calls for catalog reads, recipient create, update and delete,
 * order lookups and checkout, each decoding its reply into a DTO. Retrofit builds the
 * implementation, calls must run inside a coroutine, and a non-2xx status surfaces as a thrown
 * exception rather than a return value.
 */
package com.melrorio.carrier.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface StorefrontApi {
    /**
     * Paths carry no leading slash, so each one resolves against the base URL's own path.
     */
    @GET("api/catalog/categories")
    suspend fun categories(): List<CategoryDto>

    /**
     * Retrofit leaves a null query argument out of the URL, so any mix of these filters may be
     * sent.
     */
    @GET("api/catalog/products")
    suspend fun products(
        @Query("categoryId") categoryId: Int? = null,
        @Query("categorySlug") categorySlug: String? = null,
        @Query("warehouseId") warehouseId: Int? = null,
    ): List<ProductDto>

    @GET("api/catalog/products/{id}")
    suspend fun product(@Path("id") id: Int): ProductDetailDto

    @GET("api/catalog/combos")
    suspend fun combos(@Query("warehouseId") warehouseId: Int? = null): List<ComboDto>

    @GET("api/catalog/combos/{slug}")
    suspend fun combo(@Path("slug") slug: String): ComboDetailDto

    @GET("api/catalog/countries")
    suspend fun countries(): List<CountryDto>

    @GET("api/catalog/cities")
    suspend fun cities(@Query("countryId") countryId: Int): List<CityDto>

    @GET("api/recipients/")
    suspend fun recipients(): List<CustomerRecipientDto>

    @POST("api/recipients/")
    suspend fun createRecipient(@Body body: RecipientUpsertRequest): RecipientCreatedResponse

    /**
     * With no return type, any response body is ignored and only a thrown error signals failure.
     */
    @PUT("api/recipients/{id}")
    suspend fun updateRecipient(
        @Path("id") id: Int,
        @Body body: RecipientUpsertRequest,
    )

    @DELETE("api/recipients/{id}")
    suspend fun deleteRecipient(@Path("id") id: Int)

    @GET("api/orders/")
    suspend fun myOrders(): List<CustomerOrderSummaryDto>

    /**
     * Retrofit URL-encodes code before placing it into the path segment.
     */
    @GET("api/orders/{code}")
    suspend fun myOrder(@Path("code") code: String): CustomerOrderDetailDto

    @POST("api/orders/checkout")
    suspend fun checkout(@Body body: CheckoutRequest): CheckoutResponse
}
