/*
 * Stands in for the shop's API server (every endpoint of StorefrontApi, CarrierApi and AdminApi, plus
 * the update information UpdateChecker reads) and for the payment provider's hosted payment page, for
 * the tests and the start command. It runs on 127.0.0.1 and keeps its data in memory, seeded at start.
 * The hosted page never marks an order paid: only test code may do that, through the public state.
 */
package com.melrorio.carrier.stubs

import com.melrorio.carrier.data.api.AdjustBody
import com.melrorio.carrier.data.api.AdminCarrierDto
import com.melrorio.carrier.data.api.AdminOrderDto
import com.melrorio.carrier.data.api.AdminStatsDto
import com.melrorio.carrier.data.api.AdminUserDto
import com.melrorio.carrier.data.api.AssignBody
import com.melrorio.carrier.data.api.CarrierPatchBody
import com.melrorio.carrier.data.api.CarrierUpsertBody
import com.melrorio.carrier.data.api.CategoryDto
import com.melrorio.carrier.data.api.CheckoutRequest
import com.melrorio.carrier.data.api.CheckoutResponse
import com.melrorio.carrier.data.api.CityDto
import com.melrorio.carrier.data.api.ComboDetailDto
import com.melrorio.carrier.data.api.ComboDto
import com.melrorio.carrier.data.api.ComboItemDto
import com.melrorio.carrier.data.api.ComboItemProductDto
import com.melrorio.carrier.data.api.ConfirmDeliveryRequest
import com.melrorio.carrier.data.api.CountryDto
import com.melrorio.carrier.data.api.CustomerOrderDetailDto
import com.melrorio.carrier.data.api.CustomerOrderItemDto
import com.melrorio.carrier.data.api.CustomerOrderRecipientDto
import com.melrorio.carrier.data.api.CustomerOrderSummaryDto
import com.melrorio.carrier.data.api.CustomerPaymentDto
import com.melrorio.carrier.data.api.CustomerRecipientDto
import com.melrorio.carrier.data.api.IdResponse
import com.melrorio.carrier.data.api.InventoryItemDto
import com.melrorio.carrier.data.api.InventoryListDto
import com.melrorio.carrier.data.api.OrderCityDto
import com.melrorio.carrier.data.api.OrderDto
import com.melrorio.carrier.data.api.OrderItemDto
import com.melrorio.carrier.data.api.OrderRegionDto
import com.melrorio.carrier.data.api.OrderStatusDto
import com.melrorio.carrier.data.api.ProductDetailDto
import com.melrorio.carrier.data.api.ProductDto
import com.melrorio.carrier.data.api.RecipientCreatedResponse
import com.melrorio.carrier.data.api.RecipientDto
import com.melrorio.carrier.data.api.RecipientUpsertRequest
import com.melrorio.carrier.data.api.RegisterDeviceRequest
import com.melrorio.carrier.data.api.RegisterDeviceResponse
import com.melrorio.carrier.data.api.RestockBody
import com.melrorio.carrier.data.api.StatusCountDto
import com.melrorio.carrier.data.api.UploadResponse
import com.melrorio.carrier.data.api.WarehouseDto
import java.net.InetAddress
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

data class User(val subject: String, val email: String, val name: String, val roles: Set<String> = emptySet())
data class Category(val id: Int, val slug: String, val nameEs: String, val nameEn: String)
data class Product(
    val id: Int, val sku: String, val nameEs: String, val nameEn: String, val priceCad: Double,
    var stockQty: Int, val categoryId: Int, val warehouseId: Int,
    val descriptionEs: String? = null, val descriptionEn: String? = null, val weightKg: Double? = null,
    var active: Boolean = true,
)
data class ComboItem(val id: Int, val productId: Int, val qty: Int)
data class Combo(
    val id: Int, val slug: String, val nameEs: String, val nameEn: String, val priceCad: Double,
    val warehouseId: Int, val items: List<ComboItem>,
    val descriptionEs: String? = null, val descriptionEn: String? = null, var active: Boolean = true,
)
data class City(val id: Int, val countryId: Int, val name: String, val regionName: String, val leadTimeDays: Int)
data class Carrier(
    val id: Int, val authSubject: String, var displayName: String, var phone: String?,
    var warehouseId: Int?, var active: Boolean, val createdAt: String,
)
data class Recipient(val id: Int, val owner: String, var details: RecipientUpsertRequest)
data class Movement(val id: Int, val productId: Int, val delta: Int, val reason: String, val note: String?, val createdAt: String)

/** An order, with its recipient as it was when placed. Leaving Pending stamps paidAt if unset. */
class Order(
    val id: Int, val code: String, val owner: String, val recipient: RecipientUpsertRequest,
    val items: List<CustomerOrderItemDto>,
    val createdAt: String, val expectedDeliveryDate: String?, status: Int,
    var paidAt: String? = null, var carrierId: Int? = null, var assignedAt: String? = null,
    var deliveredAt: String? = null,
) {
    var status: Int = status
        set(value) {
            if (field == 0 && value in 1..4 && paidAt == null) paidAt = now()
            field = value
        }
    /** What the carrier sent with confirm-delivery: location, photo URL, note. */
    var proof: ConfirmDeliveryRequest? = null
    val subtotalCad get() = cents(items.sumOf { it.lineTotalCad })
    val deliveryFeeCad = 0.0
    val totalCad get() = cents(subtotalCad + deliveryFeeCad)
}

private fun cents(x: Double) = Math.round(x * 100) / 100.0
private fun line(productId: Int?, comboId: Int?, nameEs: String, nameEn: String, price: Double, qty: Int) =
    CustomerOrderItemDto(productId, comboId, nameEs, nameEn, price, qty, cents(price * qty))
private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
private fun hoursAgo(h: Long) = Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(h, ChronoUnit.HOURS).toString()

/** A request refused with [code] and the body {"error": [error]}. */
private class Fail(val code: Int, val error: String) : Exception(error)

class ApiStub(private val tokenIsValid: (String) -> Boolean) : Dispatcher() {
    val server = MockWebServer()
    val baseUrl: String get() = "http://127.0.0.1:${server.port}/"

    private val json = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = true }
    private var lastId = 100
    private fun newId() = ++lastId

    // The update on offer at api/app/version; the installed app is versionCode 1.
    var updateVersionCode = 1
    var updateVersionName = "1.0"

    val lowStockThreshold = 5

    /** The sign-in stand-in's logins; roles come from the token, these only name who is who. */
    val users = listOf(
        User("customer-1", "ana@example.com", "Ana Customer"),
        User("carrier-1", "carl@example.com", "Carl Carrier", setOf("melrorio_carrier")),
        User("admin-1", "ada@example.com", "Ada Admin", setOf("melrorio_admin")),
    )

    /** Subjects that have called the API with a valid token: what the admin's user search finds. */
    val callers = mutableMapOf<String, User>()

    val warehouses = mutableListOf(
        WarehouseDto(1, "Toronto Central", "TOR-1"),
        WarehouseDto(2, "Montreal East", "MTL-1"),
    )
    val categories = mutableListOf(
        Category(1, "groceries", "Abarrotes", "Groceries"),
        Category(2, "hygiene", "Higiene", "Hygiene"),
        Category(3, "pharmacy", "Farmacia", "Pharmacy"),
    )
    val products = mutableListOf(
        Product(1, "RICE-5KG", "Arroz 5 kg", "Rice 5 kg", 12.50, 40, 1, 1, "Arroz blanco.", "White rice.", 5.0),
        Product(2, "OIL-1L", "Aceite 1 L", "Cooking oil 1 L", 6.75, 3, 1, 1, "Aceite vegetal.", "Vegetable oil.", 1.0),
        Product(3, "SOAP-4", "Jabón x4", "Soap x4", 4.99, 25, 2, 1, "Jabón de tocador.", "Hand soap.", 0.4),
        Product(4, "PASTE-100", "Pasta dental", "Toothpaste", 3.49, 0, 2, 2, "Con flúor.", "With fluoride.", 0.1),
        Product(5, "PARA-500", "Paracetamol 500 mg", "Paracetamol 500 mg", 5.25, 18, 3, 2, "20 tabletas.", "20 tablets.", 0.05),
    )
    val combos = mutableListOf(
        Combo(1, "basic-food", "Combo básico", "Basic food combo", 21.00, 1,
            listOf(ComboItem(1, 1, 1), ComboItem(2, 2, 1), ComboItem(3, 3, 1)), "Arroz, aceite y jabón.", "Rice, oil and soap."),
        Combo(2, "care-pack", "Paquete de cuidado", "Care pack", 14.00, 1,
            listOf(ComboItem(4, 3, 2), ComboItem(5, 5, 1)), "Jabón y paracetamol.", "Soap and paracetamol."),
    )
    val countries = mutableListOf(CountryDto(1, "CU", "Cuba", "Cuba"), CountryDto(2, "MX", "México", "Mexico"))
    val cities = mutableListOf(
        City(1, 1, "La Habana", "La Habana", 5),
        City(2, 1, "Santiago de Cuba", "Santiago de Cuba", 7),
        City(3, 2, "Ciudad de México", "CDMX", 4),
        City(4, 2, "Guadalajara", "Jalisco", 6),
    )
    val carriers = mutableListOf(
        Carrier(1, users[1].subject, users[1].name, "+1 416 555 0101", 1, true, hoursAgo(24 * 30)),
        Carrier(2, "carrier-2", "Cora Former", "+1 514 555 0102", 2, false, hoursAgo(24 * 60)),
    )
    val recipients = mutableListOf(
        Recipient(1, users[0].subject,
            RecipientUpsertRequest("María Pérez", "+53 5555 1234", "85010112345", 1, "Calle 23 #456, Vedado", "Ring twice")),
    )
    val orders = mutableListOf<Order>().apply {
        val ana = users[0].subject
        val r = recipients[0].details
        val due = LocalDate.now().plusDays(5).toString()
        fun product(id: Int, qty: Int) = products[id - 1].let { line(it.id, null, it.nameEs, it.nameEn, it.priceCad, qty) }
        val combo = combos[0].let { line(null, it.id, it.nameEs, it.nameEn, it.priceCad, 1) }
        add(Order(1, "MC-1001", ana, r, listOf(product(1, 2)), hoursAgo(30), due, 1, paidAt = hoursAgo(29)))
        add(Order(2, "MC-1002", ana, r, listOf(combo, product(3, 1)), hoursAgo(20), due, 1, paidAt = hoursAgo(19)))
        add(Order(3, "MC-1003", ana, r, listOf(product(5, 2)), hoursAgo(50), due, 2, paidAt = hoursAgo(49),
            carrierId = 1, assignedAt = hoursAgo(40)))
        add(Order(4, "MC-1004", ana, r, listOf(product(2, 1)), hoursAgo(100), due, 4, paidAt = hoursAgo(99),
            carrierId = 1, assignedAt = hoursAgo(90), deliveredAt = hoursAgo(80)))
    }
    val movements = mutableListOf<Movement>()

    /** Uploaded proof photos by id, served at uploads/<id>.jpg. */
    val uploads = mutableMapOf<Int, ByteArray>()

    /** Device registrations: subject → FCM token. */
    val devices = mutableMapOf<String, String>()

    fun start(): ApiStub {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    @Volatile private var closing = false

    /** Stops the server; MockWebServer calls this back on its own thread while it stops. */
    override fun shutdown() {
        // The library's Dispatcher.shutdown does nothing, but here it stops the server itself.
        // server.shutdown() then calls back into this method, and the flag makes that second call
        // return at once.
        if (closing) return
        closing = true
        server.shutdown()
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "bad_request")
        val s = url.pathSegments.filter { it.isNotEmpty() }
        val p = s.joinToString("/")
        val m = request.method ?: "GET"
        val user = caller(request)
        return try {
            when {
                m == "GET" && p == "api/app/version" -> ok(buildJsonObject {
                    put("versionCode", updateVersionCode); put("versionName", updateVersionName)
                    put("url", baseUrl + "download")
                })
                m == "GET" && p == "download" ->
                    html("Melrorio Carrier $updateVersionName", "Download version $updateVersionName ($updateVersionCode).")
                m == "GET" && s.size == 2 && s[0] == "pay" -> payPage(s[1])
                m == "GET" && s.size == 2 && s[0] == "uploads" -> uploads[s[1].removeSuffix(".jpg").toIntOrNull()]
                    ?.let { MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(it)) }
                    ?: error(404, "not_found")
                m == "GET" && p == "api/catalog/categories" -> ok(categories.map { c ->
                    CategoryDto(c.id, c.slug, c.nameEs, c.nameEn, null, products.count { it.active && it.categoryId == c.id })
                })
                m == "GET" && p == "api/catalog/products" -> ok(catalogProducts(url))
                m == "GET" && s.size == 4 && p.startsWith("api/catalog/products/") -> ok(productDetail(s[3]))
                m == "GET" && p == "api/catalog/combos" -> ok(combos.filter {
                    it.active && url.int("warehouseId").let { w -> w == null || it.warehouseId == w }
                }.map {
                    ComboDto(it.id, it.slug, it.nameEs, it.nameEn, it.descriptionEs, it.descriptionEn, it.priceCad, null, it.warehouseId)
                })
                m == "GET" && s.size == 4 && p.startsWith("api/catalog/combos/") -> ok(comboDetail(s[3]))
                m == "GET" && p == "api/catalog/countries" -> ok(countries)
                m == "GET" && p == "api/catalog/cities" -> {
                    val country = url.int("countryId") ?: throw Fail(400, "country_required")
                    ok(cities.filter { it.countryId == country }.map { CityDto(it.id, it.name, it.leadTimeDays, it.regionName) })
                }
                p == "api/recipients" && m == "GET" -> {
                    val me = user.need().subject
                    ok(recipients.filter { it.owner == me }.map { it.toDto() })
                }
                p == "api/recipients" && m == "POST" -> {
                    val r = Recipient(newId(), user.need().subject, checkRecipient(request.read()))
                    recipients.add(r)
                    ok(RecipientCreatedResponse(r.id))
                }
                s.size == 3 && p.startsWith("api/recipients/") && (m == "PUT" || m == "DELETE") -> {
                    val me = user.need().subject
                    val r = recipients.firstOrNull { it.id == s[2].toIntOrNull() && it.owner == me }
                        ?: throw Fail(404, "recipient_not_found")
                    if (m == "DELETE") recipients.remove(r) else r.details = checkRecipient(request.read())
                    ok(IdResponse(r.id))
                }
                m == "GET" && p == "api/orders" -> {
                    val me = user.need().subject
                    ok(orders.filter { it.owner == me }.newestFirst()
                        .map { CustomerOrderSummaryDto(it.id, it.code, it.status, it.totalCad, it.createdAt) })
                }
                m == "POST" && p == "api/orders/checkout" -> ok(checkout(user.need().subject, request.read()))
                m == "GET" && s.size == 3 && p.startsWith("api/orders/") -> {
                    val me = user.need().subject
                    ok(order(s[2]).takeIf { it.owner == me }?.toDetail() ?: throw Fail(404, "order_not_found"))
                }
                s.size >= 3 && s[0] == "api" && s[1] == "carrier" -> carrier(m, s, request, user.need("melrorio_carrier"))
                s.size >= 3 && s[0] == "api" && s[1] == "admin" -> user.need("melrorio_admin").let { admin(m, s, url, request) }
                else -> error(404, "not_found")
            }
        } catch (f: Fail) {
            error(f.code, f.error)
        } catch (e: IllegalArgumentException) {
            error(400, "bad_request")
        }
    }

    // ---- who is calling

    /** Reads the claims of a valid bearer token and records the caller; null when there is none. */
    private fun caller(request: RecordedRequest): User? {
        val header = request.getHeader("Authorization") ?: return null
        if (!header.startsWith("Bearer ")) return null
        val token = header.removePrefix("Bearer ").trim()
        if (!tokenIsValid(token)) return null
        val claims = runCatching {
            json.parseToJsonElement(String(Base64.getUrlDecoder().decode(token.split(".")[1]))).jsonObject
        }.getOrNull() ?: return null
        fun text(k: String) = (claims[k] as? JsonPrimitive)?.contentOrNull
        val sub = text("sub") ?: return null
        val roles = listOfNotNull(claims["role"], claims["roles"]).flatMap { roleNames(it) }.toSet()
        return User(sub, text("email") ?: "", text("name") ?: "", roles).also { callers[sub] = it }
    }

    private fun roleNames(e: JsonElement): List<String> = when (e) {
        is JsonArray -> e.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        is JsonPrimitive -> listOfNotNull(e.contentOrNull)
        else -> emptyList()
    }

    /** The caller, or 401 without one and 403 without [role]. */
    private fun User?.need(role: String? = null): User {
        if (this == null) throw Fail(401, "unauthorized")
        if (role != null && role !in roles) throw Fail(403, "forbidden")
        return this
    }

    // ---- catalog

    private fun catalogProducts(url: HttpUrl): List<ProductDto> {
        val categoryId = url.int("categoryId")
        val slug = url.queryParameter("categorySlug")
        val warehouseId = url.int("warehouseId")
        return products.filter { p ->
            p.active && (categoryId == null || p.categoryId == categoryId) &&
                (slug == null || categories.any { it.id == p.categoryId && it.slug == slug }) &&
                (warehouseId == null || p.warehouseId == warehouseId)
        }.map { ProductDto(it.id, it.sku, it.nameEs, it.nameEn, it.priceCad, null, it.categoryId, it.warehouseId, it.stockQty) }
    }

    private fun productDetail(id: String): ProductDetailDto {
        val p = products.firstOrNull { it.id == id.toIntOrNull() && it.active } ?: throw Fail(404, "product_not_found")
        val c = categories.firstOrNull { it.id == p.categoryId }
        return ProductDetailDto(
            p.id, p.sku, p.nameEs, p.nameEn, p.descriptionEs, p.descriptionEn, p.priceCad, p.weightKg, p.stockQty, null,
            p.categoryId, c?.slug, c?.nameEs, c?.nameEn, p.warehouseId, warehouses.firstOrNull { it.id == p.warehouseId }?.name,
        )
    }

    private fun comboDetail(slug: String): ComboDetailDto {
        val c = combos.firstOrNull { it.slug == slug && it.active } ?: throw Fail(404, "combo_not_found")
        return ComboDetailDto(
            c.id, c.slug, c.nameEs, c.nameEn, c.descriptionEs, c.descriptionEn, c.priceCad, null, c.warehouseId,
            c.items.map { i ->
                val p = products.firstOrNull { it.id == i.productId }
                ComboItemDto(i.id, c.id, i.productId, i.qty, p?.let { ComboItemProductDto(it.id, it.sku, it.nameEs, it.nameEn) })
            },
        )
    }

    // ---- recipients

    private fun Recipient.toDto(): CustomerRecipientDto {
        val d = details
        val city = d.city()
        return CustomerRecipientDto(
            id, d.fullName, d.phone, d.nationalId, d.addressLine, d.notes, d.cityId, city?.name, city?.regionName,
            countries.firstOrNull { it.id == city?.countryId }?.nameEn,
        )
    }

    /** The body when its required fields are filled in and its city exists; else 400. */
    private fun checkRecipient(b: RecipientUpsertRequest): RecipientUpsertRequest {
        if (b.fullName.isBlank() || b.phone.isBlank() || b.addressLine.isBlank()) throw Fail(400, "missing_fields")
        if (cities.none { it.id == b.cityId }) throw Fail(400, "city_not_found")
        return b
    }

    // ---- customer orders

    private fun checkout(owner: String, b: CheckoutRequest): CheckoutResponse {
        if (b.lines.isEmpty()) throw Fail(400, "empty_cart")
        val recipient = recipients.firstOrNull { it.id == b.recipientId && it.owner == owner }
            ?: throw Fail(400, "recipient_not_found")
        val lines = b.lines.map { l ->
            if (l.qty <= 0) throw Fail(400, "invalid_qty")
            when {
                l.productId != null -> {
                    val p = products.firstOrNull { it.id == l.productId && it.active }
                        ?: throw Fail(409, "product_unavailable:${l.productId}")
                    line(p.id, null, p.nameEs, p.nameEn, p.priceCad, l.qty)
                }
                l.comboId != null -> {
                    val c = combos.firstOrNull { it.id == l.comboId && it.active }
                        ?.takeIf { c -> c.items.all { i -> products.any { it.id == i.productId && it.active } } }
                        ?: throw Fail(409, "combo_unavailable:${l.comboId}")
                    line(null, c.id, c.nameEs, c.nameEn, c.priceCad, l.qty)
                }
                else -> throw Fail(400, "invalid_line")
            }
        }
        val need = lines.flatMap { stockOf(it.productId, it.comboId, it.qty) }
            .groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }
        need.forEach { (id, qty) ->
            if (products.first { it.id == id }.stockQty < qty) throw Fail(409, "insufficient_stock:$id")
        }
        need.forEach { (id, qty) -> products.first { it.id == id }.stockQty -= qty }
        val id = orders.size + 1
        val lead = recipient.details.city()?.leadTimeDays ?: 0
        val order = Order(id, "MC-${1000 + id}", owner, recipient.details, lines, now(),
            LocalDate.now().plusDays(lead.toLong()).toString(), 0)
        orders.add(order)
        return CheckoutResponse(order.code, order.status, order.totalCad, baseUrl + "pay/" + order.code)
    }

    private fun Order.toDetail(): CustomerOrderDetailDto {
        val city = recipient.city()
        val paid = paidAt != null || status in 1..4
        return CustomerOrderDetailDto(
            code = code, status = status, subtotalCad = subtotalCad, deliveryFeeCad = deliveryFeeCad,
            totalCad = totalCad, createdAt = createdAt, paidAt = paidAt, deliveredAt = deliveredAt,
            items = items,
            recipient = CustomerOrderRecipientDto(
                recipient.fullName, recipient.phone, recipient.nationalId, recipient.addressLine, recipient.notes,
                city?.let { OrderCityDto(it.name, OrderRegionDto(it.regionName)) },
            ),
            payment = CustomerPaymentDto("testpay", if (paid) 1 else 0, totalCad, paidAt),
        )
    }

    /** The payment provider's hosted page: it shows the order and changes nothing. */
    private fun payPage(code: String): MockResponse {
        val o = order(code)
        return html("Pay order ${o.code}", "Pay order ${o.code}: ${"%.2f".format(Locale.ROOT, o.totalCad)} CAD (test payment provider).")
    }

    // ---- carrier

    private fun carrier(m: String, s: List<String>, request: RecordedRequest, user: User): MockResponse {
        val p = s.drop(2).joinToString("/")
        if (m == "POST" && p == "uploads") return ok(upload(request))
        if (m == "POST" && p == "devices") {
            devices[user.subject] = request.read<RegisterDeviceRequest>().fcmToken
            return ok(RegisterDeviceResponse(true))
        }
        val me = carriers.firstOrNull { it.authSubject == user.subject && it.active } ?: throw Fail(403, "not_a_carrier")
        if (m == "GET" && p == "orders") {
            return ok(orders.filter { it.carrierId == me.id || (it.carrierId == null && it.status in 1..2) }
                .newestFirst().map { it.toCarrierDto(it.carrierId == me.id) })
        }
        if (m != "POST" || s.size != 5 || s[2] != "orders") return error(404, "not_found")
        val o = order(s[3])
        val mine = o.carrierId == me.id
        when (s[4]) {
            "accept" -> {
                if (o.status !in 1..2 || !(mine || o.carrierId == null)) throw Fail(409, "invalid_status")
                if (!mine) { o.carrierId = me.id; o.assignedAt = now() }
                if (o.status == 1) o.status = 2
            }
            "out-for-delivery" -> {
                if (!mine || o.status != 2) throw Fail(409, "invalid_status")
                o.status = 3
            }
            "confirm-delivery" -> {
                val b = request.read<ConfirmDeliveryRequest>()
                if (!mine || o.status !in 2..3) throw Fail(409, "invalid_status")
                o.status = 4
                o.deliveredAt = now()
                o.proof = b
            }
            else -> return error(404, "not_found")
        }
        return ok(OrderStatusDto(o.code, o.status))
    }

    private fun Order.toCarrierDto(mine: Boolean): OrderDto {
        val city = recipient.city()
        return OrderDto(
            code = code, status = status, totalCad = totalCad, createdAt = createdAt, assignedAt = assignedAt,
            deliveredAt = deliveredAt, expectedDeliveryDate = expectedDeliveryDate, mine = mine,
            recipient = RecipientDto(
                recipient.fullName, listOfNotNull(recipient.addressLine, city?.name).joinToString(", "), recipient.phone,
            ),
            items = items.map { OrderItemDto(it.snapshotNameEs, it.snapshotNameEn, it.qty) },
        )
    }

    private fun upload(request: RecordedRequest): UploadResponse {
        val type = request.getHeader("Content-Type") ?: throw Fail(400, "multipart_required")
        val reader = MultipartReader(request.body.readByteArray().toResponseBody(type.toMediaType()))
        while (true) {
            val part = reader.nextPart() ?: throw Fail(400, "file_required")
            if (part.headers["Content-Disposition"]?.contains("name=\"file\"") == true) {
                val id = newId()
                uploads[id] = part.body.readByteArray()
                return UploadResponse(baseUrl + "uploads/$id.jpg")
            }
        }
    }

    // ---- admin

    private fun admin(m: String, s: List<String>, url: HttpUrl, request: RecordedRequest): MockResponse {
        val p = s.drop(2).joinToString("/")
        return when {
            m == "GET" && p == "stats" -> {
                val sold = orders.filter { it.status in 1..4 }
                ok(AdminStatsDto(
                    itemsSold = sold.sumOf { o -> o.items.sumOf { it.qty } },
                    revenueCad = cents(sold.sumOf { it.totalCad }),
                    ordersByStatus = orders.groupingBy { it.status }.eachCount().toSortedMap().map { StatusCountDto(it.key, it.value) },
                    lowStockCount = products.count { it.stockQty <= lowStockThreshold },
                    lowStockThreshold = lowStockThreshold,
                ))
            }
            m == "GET" && p == "orders" -> {
                val status = url.queryParameter("status")?.let { it.toIntOrNull() ?: throw Fail(400, "bad_status") }
                val list = orders.filter { status == null || it.status == status }.newestFirst()
                ok(list.take(url.int("limit") ?: list.size).map { o ->
                    AdminOrderDto(o.id, o.code, o.status, o.totalCad, o.createdAt, o.paidAt, o.deliveredAt, o.items.sumOf { it.qty },
                        o.carrierId, carriers.firstOrNull { it.id == o.carrierId }?.displayName)
                })
            }
            m == "POST" && s.size == 5 && s[2] == "orders" && s[4] == "assign" -> {
                val o = order(s[3])
                val b = request.read<AssignBody>()
                val c = carriers.firstOrNull { it.id == b.carrierId } ?: throw Fail(404, "carrier_not_found")
                if (!c.active) throw Fail(409, "carrier_inactive")
                if (o.status !in 1..2) throw Fail(409, "invalid_status")
                if (o.carrierId != c.id) { o.carrierId = c.id; o.assignedAt = now() }
                if (o.status == 1) o.status = 2
                ok(OrderStatusDto(o.code, o.status))
            }
            m == "POST" && s.size == 5 && s[2] == "orders" && s[4] == "cancel" -> {
                val o = order(s[3])
                if (o.status == 4 || o.status == 5) throw Fail(409, "invalid_status")
                o.status = 5
                o.items.flatMap { stockOf(it.productId, it.comboId, it.qty) }.forEach { (id, qty) ->
                    products.firstOrNull { it.id == id }?.let { it.stockQty += qty }
                }
                ok(OrderStatusDto(o.code, o.status))
            }
            m == "GET" && p == "inventory" -> {
                val warehouseId = url.int("warehouseId")
                val lowOnly = url.queryParameter("lowStock") == "true"
                val items = products.filter {
                    (warehouseId == null || it.warehouseId == warehouseId) && (!lowOnly || it.stockQty <= lowStockThreshold)
                }.map {
                    InventoryItemDto(it.id, it.sku, it.nameEs, it.nameEn, it.warehouseId, it.stockQty, it.stockQty <= lowStockThreshold)
                }
                ok(InventoryListDto(lowStockThreshold, items.size, items))
            }
            m == "POST" && p == "inventory/restock" -> {
                val b = request.read<RestockBody>()
                if (b.qty <= 0) throw Fail(400, "invalid_qty")
                ok(move(b.productId, b.qty, "restock", b.note))
            }
            m == "POST" && p == "inventory/adjust" -> {
                val b = request.read<AdjustBody>()
                if (b.delta == 0) throw Fail(400, "invalid_delta")
                if (b.reason.isBlank()) throw Fail(400, "reason_required")
                ok(move(b.productId, b.delta, b.reason, b.note))
            }
            m == "GET" && p == "users" -> {
                val q = url.queryParameter("search")?.trim().orEmpty()
                ok(callers.values.filter { u -> listOf(u.subject, u.email, u.name).any { it.contains(q, ignoreCase = true) } }
                    .map { AdminUserDto(it.subject, it.email, it.name) })
            }
            m == "GET" && p == "carriers" -> ok(carriers.map {
                AdminCarrierDto(it.id, it.authSubject, it.displayName, it.phone, it.warehouseId, it.active, it.createdAt)
            })
            m == "POST" && p == "carriers" -> {
                val b = request.read<CarrierUpsertBody>()
                if (b.displayName.isBlank()) throw Fail(400, "display_name_required")
                if (b.authSubject !in callers) throw Fail(404, "user_not_found")
                if (carriers.any { it.authSubject == b.authSubject }) throw Fail(409, "carrier_exists")
                checkWarehouse(b.warehouseId)
                val c = Carrier(newId(), b.authSubject, b.displayName, b.phone, b.warehouseId, true, now())
                carriers.add(c)
                ok(IdResponse(c.id))
            }
            m == "PATCH" && s.size == 4 && s[2] == "carriers" -> {
                val c = carriers.firstOrNull { it.id == s[3].toIntOrNull() } ?: throw Fail(404, "carrier_not_found")
                val b = request.read<CarrierPatchBody>()
                checkWarehouse(b.warehouseId)
                b.displayName?.let { c.displayName = it }
                b.phone?.let { c.phone = it }
                b.warehouseId?.let { c.warehouseId = it }
                b.active?.let { c.active = it }
                ok(IdResponse(c.id))
            }
            m == "GET" && p == "warehouses" -> ok(warehouses)
            else -> error(404, "not_found")
        }
    }

    /** The stock a line takes, as (product id, quantity) pairs. */
    private fun stockOf(productId: Int?, comboId: Int?, qty: Int): List<Pair<Int, Int>> =
        productId?.let { listOf(it to qty) } ?: combos.first { it.id == comboId }.items.map { it.productId to it.qty * qty }

    private fun order(code: String) = orders.firstOrNull { it.code == code } ?: throw Fail(404, "order_not_found")

    private fun RecipientUpsertRequest.city() = cities.firstOrNull { it.id == cityId }

    private fun List<Order>.newestFirst() = sortedWith(compareByDescending<Order> { it.createdAt }.thenByDescending { it.id })

    private fun checkWarehouse(id: Int?) {
        if (id != null && warehouses.none { it.id == id }) throw Fail(400, "warehouse_not_found")
    }

    /** Moves a product's stock by [delta], never below zero, and records the movement. */
    private fun move(productId: Int, delta: Int, reason: String, note: String?): IdResponse {
        val p = products.firstOrNull { it.id == productId } ?: throw Fail(404, "product_not_found")
        if (p.stockQty + delta < 0) throw Fail(400, "stock_below_zero")
        p.stockQty += delta
        val mv = Movement(newId(), productId, delta, reason, note, now())
        movements.add(mv)
        return IdResponse(mv.id)
    }

    // ---- responses

    private inline fun <reified T> RecordedRequest.read(): T = json.decodeFromString(body.readUtf8())

    private fun HttpUrl.int(name: String): Int? =
        queryParameter(name)?.let { it.toIntOrNull() ?: throw Fail(400, "bad_$name") }

    private inline fun <reified T> ok(value: T): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(json.encodeToString(value))

    private fun error(code: Int, error: String): MockResponse =
        ok(mapOf("error" to error)).setResponseCode(code)

    private fun html(title: String, text: String): MockResponse = MockResponse()
        .setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!doctype html><html><head><title>$title</title></head><body><h1>$title</h1><p>$text</p></body></html>")
}
