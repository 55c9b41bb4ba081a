/*
 * Wraps each storefront API call in a Result, so HTTP, network and parsing failures come back as
 * failed Results instead of thrown exceptions. Categories and countries are kept in memory after
 * their first successful fetch and reused for the repository's lifetime, while every other call
 * goes to the API each time. Checkout HTTP errors are rethrown with a user-facing message built
 * from the error code in the response body.
 */
package com.melrorio.carrier.data

import com.melrorio.carrier.data.api.ApiClient
import com.melrorio.carrier.data.api.CategoryDto
import com.melrorio.carrier.data.api.CheckoutRequest
import com.melrorio.carrier.data.api.CheckoutResponse
import com.melrorio.carrier.data.api.CityDto
import com.melrorio.carrier.data.api.ComboDetailDto
import com.melrorio.carrier.data.api.ComboDto
import com.melrorio.carrier.data.api.CountryDto
import com.melrorio.carrier.data.api.CustomerOrderDetailDto
import com.melrorio.carrier.data.api.CustomerOrderSummaryDto
import com.melrorio.carrier.data.api.CustomerRecipientDto
import com.melrorio.carrier.data.api.ProductDetailDto
import com.melrorio.carrier.data.api.ProductDto
import com.melrorio.carrier.data.api.RecipientUpsertRequest
import org.json.JSONObject
import retrofit2.HttpException

class StorefrontRepository(private val apiClient: ApiClient) {

    @Volatile
    private var categoriesCache: List<CategoryDto>? = null
    @Volatile
    private var countriesCache: List<CountryDto>? = null

    /**
     * Only a successful list is stored; failures are returned without being cached.
     */
    suspend fun categories(): Result<List<CategoryDto>> = runCatching {
        categoriesCache ?: apiClient.storefront().categories().also { categoriesCache = it }
    }

    suspend fun products(categoryId: Int? = null): Result<List<ProductDto>> = runCatching {
        apiClient.storefront().products(categoryId)
    }

    suspend fun product(id: Int): Result<ProductDetailDto> = runCatching {
        apiClient.storefront().product(id)
    }

    suspend fun combos(): Result<List<ComboDto>> = runCatching {
        apiClient.storefront().combos()
    }

    suspend fun combo(slug: String): Result<ComboDetailDto> = runCatching {
        apiClient.storefront().combo(slug)
    }

    suspend fun countries(): Result<List<CountryDto>> = runCatching {
        countriesCache ?: apiClient.storefront().countries().also { countriesCache = it }
    }

    suspend fun cities(countryId: Int): Result<List<CityDto>> = runCatching {
        apiClient.storefront().cities(countryId)
    }

    suspend fun recipients(): Result<List<CustomerRecipientDto>> = runCatching {
        apiClient.storefront().recipients()
    }

    /**
     * Fetches the whole recipient list and filters locally, so an unknown id yields a failed
     * Result holding NoSuchElementException.
     */
    suspend fun recipient(id: Int): Result<CustomerRecipientDto> = runCatching {
        // Picked from the full recipient list.
        apiClient.storefront().recipients().firstOrNull { it.id == id }
            ?: throw NoSuchElementException("Recipient $id not found")
    }

    /**
     * Only the new recipient's id is kept from the response.
     */
    suspend fun createRecipient(body: RecipientUpsertRequest): Result<Int> = runCatching {
        apiClient.storefront().createRecipient(body).id
    }

    /**
     * The response is discarded; success just means the call did not throw.
     */
    suspend fun updateRecipient(id: Int, body: RecipientUpsertRequest): Result<Unit> =
        runCatching { apiClient.storefront().updateRecipient(id, body); Unit }

    suspend fun deleteRecipient(id: Int): Result<Unit> = runCatching {
        apiClient.storefront().deleteRecipient(id); Unit
    }

    /**
     * Only HttpException is rewrapped, with the readable message and the original as cause; other
     * exceptions reach runCatching unchanged.
     */
    suspend fun checkout(body: CheckoutRequest): Result<CheckoutResponse> = runCatching {
        try {
            apiClient.storefront().checkout(body)
        } catch (e: HttpException) {
            throw RuntimeException(checkoutErrorMessage(e), e)
        }
    }

    suspend fun myOrders(): Result<List<CustomerOrderSummaryDto>> = runCatching {
        apiClient.storefront().myOrders()
    }

    suspend fun myOrder(code: String): Result<CustomerOrderDetailDto> = runCatching {
        apiClient.storefront().myOrder(code)
    }

    // Translate the API's `{ "error": "<code>" }` body into a readable message.
    private fun checkoutErrorMessage(e: HttpException): String {
        // Each step is guarded, so an unreadable body, non-JSON text, or a missing or blank
        // "error" field falls back to the status code, e.g. "Checkout failed (409).".
        val msg = runCatching { e.response()?.errorBody()?.string() }
            .getOrNull()
            ?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
            ?.takeIf { it.isNotBlank() }
            ?: return "Checkout failed (${e.code()})."
        // Two codes are matched exactly and three by prefix, so any code starting with
        // "insufficient_stock" gets the out-of-stock text; unknown codes are shown raw after
        // "Checkout failed: ".
        return when {
            msg == "empty_cart" -> "Your cart is empty."
            msg == "recipient_not_found" -> "Please choose a delivery recipient."
            msg.startsWith("insufficient_stock") ->
                "An item just went out of stock. Adjust your cart and retry."
            msg.startsWith("product_unavailable") ->
                "An item is no longer available. Remove it and retry."
            msg.startsWith("combo_unavailable") ->
                "A combo is no longer available. Remove it and retry."
            else -> "Checkout failed: $msg"
        }
    }
}
