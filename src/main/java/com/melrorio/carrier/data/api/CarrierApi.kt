/*
 * Declares the carrier endpoints as suspend Retrofit calls. They list orders, move an order
 * identified by its code through accept, out-for-delivery and delivery confirmation, upload a
 * proof file, and register a device.
 */
package com.melrorio.carrier.data.api

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * Carrier API client. One method per carrier endpoint. Bearer auth is
 * injected by the OkHttp interceptor ([ApiClient]).
 */
interface CarrierApi {
    @GET("api/carrier/orders")
    suspend fun getOrders(): List<OrderDto>

    @POST("api/carrier/orders/{code}/accept")
    suspend fun accept(@Path("code") code: String): OrderStatusDto

    @POST("api/carrier/orders/{code}/out-for-delivery")
    suspend fun outForDelivery(@Path("code") code: String): OrderStatusDto

    @POST("api/carrier/orders/{code}/confirm-delivery")
    suspend fun confirmDelivery(
        @Path("code") code: String,
        @Body body: ConfirmDeliveryRequest,
    ): OrderStatusDto

    @Multipart
    @POST("api/carrier/uploads")
    suspend fun uploadProof(@Part file: MultipartBody.Part): UploadResponse

    @POST("api/carrier/devices")
    suspend fun registerDevice(@Body body: RegisterDeviceRequest): RegisterDeviceResponse

}
