/*
 * Keeps a local Room cache of carrier orders in step with the server, and the UI reads only from
 * that cache. The read flows combine the order table with the pending-action table, so each order
 * carries a flag for unsent work and re-emits when either table changes. Each mutation first
 * rewrites the cached row through optimistic, then stores a pending action and schedules
 * SyncWorker. drainQueue later replays those actions against the API and ends with refresh, which
 * rewrites the cache from the server's order list.
 */
package com.melrorio.carrier.data

import android.content.Context
import android.util.Log
import com.melrorio.carrier.data.api.ApiClient
import com.melrorio.carrier.data.api.ConfirmDeliveryRequest
import com.melrorio.carrier.data.api.OrderItemDto
import com.melrorio.carrier.data.api.OrderStatus
import com.melrorio.carrier.data.api.RecipientDto
import com.melrorio.carrier.data.db.ActionType
import com.melrorio.carrier.data.db.AppDatabase
import com.melrorio.carrier.data.db.OrderEntity
import com.melrorio.carrier.data.db.PendingActionEntity
import com.melrorio.carrier.work.SyncWorker
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException

/**
 * Single source of truth for orders. The UI always reads from the local
 * Room database; `refresh` syncs it from the server when online, and every
 * mutation is applied optimistically and queued for the [SyncWorker] to
 * deliver when the network is available.
 */
class OrderRepository(
    private val context: Context,
    private val apiClient: ApiClient,
    private val db: AppDatabase,
) {
    private val orderDao = db.orderDao()
    private val pendingDao = db.pendingActionDao()
    /**
     * ignoreUnknownKeys lets stored or fetched JSON carry fields that the DTO classes do not
     * declare without failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    val pendingCount: Flow<Int> = pendingDao.observeCount()

    fun observeOrders(): Flow<List<CarrierOrder>> =
        combine(orderDao.observeAll(), pendingDao.observeAll()) { orders, pending ->
            val pendingCodes = pending.map { it.orderCode }.toSet()
            // The set removes duplicate codes. An order with two queued actions, such as accept
            // and start delivery, still maps to a single hasPending = true.
            orders.map { it.toDomain(hasPending = it.code in pendingCodes) }
        }

    /**
     * Emits null while no row exists for the code, for example before the first refresh has stored
     * it.
     */
    fun observeOrder(code: String): Flow<CarrierOrder?> =
        combine(orderDao.observe(code), pendingDao.observeAll()) { entity, pending ->
            entity?.toDomain(hasPending = pending.any { it.orderCode == code })
        }

    /** Pull the latest orders from the API into the local cache. */
    @Suppress("TooGenericExceptionCaught") // network failures: degrade to offline cache
    suspend fun refresh(): Result<Unit> = runCatching {
        val entities = apiClient.api().getOrders().map { dto ->
            OrderEntity(
                code = dto.code,
                status = dto.status,
                totalCad = dto.totalCad,
                createdAt = dto.createdAt,
                assignedAt = dto.assignedAt,
                deliveredAt = dto.deliveredAt,
                mine = dto.mine,
                recipientJson = dto.recipient?.let { json.encodeToString(RecipientDto.serializer(), it) },
                itemsJson = json.encodeToString(ListSerializer(OrderItemDto.serializer()), dto.items),
                updatedAt = System.currentTimeMillis(),
                expectedDeliveryDate = dto.expectedDeliveryDate,
            )
        }
        // Any exception in the fetch, mapping or write becomes a failed Result and is logged, so
        // callers fall back to the cached data instead of crashing.
        orderDao.replaceAll(entities)
    }.onFailure { Log.w(TAG, "refresh failed", it) }

    /** Accept a new order: mark it mine immediately, confirm with backend later. */
    suspend fun accept(code: String) {
        // Only a Paid order moves to Preparing. Any other status is kept, while mine is set to
        // true in every case.
        optimistic(code) {
            it.copy(
                status = bump(it.status, OrderStatus.Paid, OrderStatus.Preparing),
                mine = true,
            )
        }
        // The server call for this action needs only the order code, so no payload is stored.
        enqueue(code, ActionType.ACCEPT, payloadJson = null)
    }

    suspend fun startDelivery(code: String) {
        optimistic(code) {
            // Advances Preparing to OutForDelivery. An order in any other status keeps it locally,
            // but the action is still queued.
            it.copy(status = bump(it.status, OrderStatus.Preparing, OrderStatus.OutForDelivery))
        }
        enqueue(code, ActionType.OUT_FOR_DELIVERY, payloadJson = null)
    }

    suspend fun confirmDelivery(code: String, payload: ConfirmPayload) {
        // Delivered is set whatever the current status is. An existing deliveredAt is kept, so
        // confirming twice does not move the timestamp.
        optimistic(code) {
            it.copy(
                status = OrderStatus.Delivered.code,
                deliveredAt = it.deliveredAt ?: nowIso(),
            )
        }
        // The payload is serialized now so that drainQueue can rebuild it later, including
        // photoLocalPath.
        enqueue(code, ActionType.CONFIRM_DELIVERY, json.encodeToString(ConfirmPayload.serializer(), payload))
    }

    private suspend fun optimistic(code: String, transform: (OrderEntity) -> OrderEntity) {
        // For an order that is not cached, nothing changes locally, but the caller still enqueues
        // the action.
        val current = orderDao.get(code) ?: return
        val now = System.currentTimeMillis()
        orderDao.upsert(transform(current).copy(updatedAt = now))
    }

    /**
     * With current equal to Paid.code, from Paid and to Preparing, it returns Preparing.code. Any
     * other current value comes back unchanged, so a repeated call cannot move the status twice.
     */
    private fun bump(current: Int, from: OrderStatus, to: OrderStatus): Int =
        if (current == from.code) to.code else current

    private suspend fun enqueue(code: String, type: ActionType, payloadJson: String?) {
        pendingDao.enqueue(
            PendingActionEntity(
                orderCode = code,
                type = type.name,
                payloadJson = payloadJson,
                createdAt = System.currentTimeMillis(),
            ),
        )
        // Scheduling happens only after the row is stored, so the worker finds the action when it
        // runs.
        SyncWorker.enqueue(context)
    }

    /**
     * Replay the offline queue in FIFO order. Stops on the first failure so
     * ordering is preserved; the worker will retry the rest later.
     * Returns true when the queue was fully drained.
     */
    @Suppress("TooGenericExceptionCaught", "SwallowedException") // per-action failures
    suspend fun drainQueue(): Boolean {
        // Stays true when every action either succeeded or was dropped as rejected.
        var drained = true
        for (action in pendingDao.all()) {
            try {
                when (ActionType.valueOf(action.type)) {
                    ActionType.ACCEPT -> apiClient.api().accept(action.orderCode)
                    ActionType.OUT_FOR_DELIVERY -> apiClient.api().outForDelivery(action.orderCode)
                    ActionType.CONFIRM_DELIVERY -> {
                        // With no stored payload, a default ConfirmPayload is sent instead.
                        val payload = action.payloadJson
                            ?.let { json.decodeFromString(ConfirmPayload.serializer(), it) }
                            ?: ConfirmPayload()
                        // Upload the queued proof photo if its copy still exists.
                        val photoUrl = payload.photoLocalPath?.let(::File)?.takeIf { it.exists() }
                            ?.let { uploadProof(it) }
                        // photoUrl is null when no path was queued or the file no longer exists,
                        // and the confirmation is sent anyway. If the upload throws, the catch
                        // below handles it and the confirmation is not sent.
                        apiClient.api().confirmDelivery(
                            action.orderCode,
                            ConfirmDeliveryRequest(
                                lat = payload.lat,
                                lng = payload.lng,
                                photoUrl = photoUrl,
                                note = payload.note,
                            ),
                        )
                    }
                }
                // The action is removed only after its API call returns without throwing.
                pendingDao.delete(action.id)
            } catch (e: Exception) {
                // Terminal HTTP rejections (4xx) can never succeed on retry:
                // drop them so they don't block the queue forever.
                // Transient failures (5xx, network, 408, 429) keep the ordered queue.
                val code = (e as? HttpException)?.code()
                // Worked cases: 409 is dropped and the loop continues, 429 or 503 is marked failed
                // and the loop stops, and a network exception gives a null code, so it is also
                // retried.
                if (code != null && code in 400..499 && code != 408 && code != 429) {
                    Log.w(TAG, "action ${action.type} ${action.orderCode} rejected ($code), dropping", e)
                    pendingDao.delete(action.id)
                    continue
                }
                Log.w(TAG, "action ${action.type} ${action.orderCode} failed, will retry", e)
                pendingDao.markFailed(action.id, e.message)
                drained = false
                break
            }
        }
        // Reconcile the cache with server truth.
        refresh()
        // refresh runs even after a break. Its result does not affect the return value, which
        // reflects only the queue.
        return drained
    }

    private suspend fun uploadProof(file: File): String {
        val part = MultipartBody.Part.createFormData(
            name = "file",
            filename = file.name,
            body = file.asRequestBody("image/jpeg".toMediaType()),
        )
        // Sends the file as a multipart part named "file" with type image/jpeg. The returned url
        // becomes the photoUrl in the confirmation.
        return apiClient.api().uploadProof(part).url
    }

    /**
     * Reverses the JSON encoding done in refresh and attaches the pending flag computed by the
     * observing flow.
     */
    private fun OrderEntity.toDomain(hasPending: Boolean) = CarrierOrder(
        code = code,
        status = OrderStatus.fromCode(status),
        totalCad = totalCad,
        createdAt = createdAt,
        assignedAt = assignedAt,
        deliveredAt = deliveredAt,
        mine = mine,
        recipient = recipientJson?.let { json.decodeFromString(RecipientDto.serializer(), it) },
        items = json.decodeFromString(ListSerializer(OrderItemDto.serializer()), itemsJson),
        hasPendingSync = hasPending,
    )

    /**
     * Instant.toString gives an ISO-8601 timestamp in UTC.
     */
    private fun nowIso(): String = Instant.now().toString()

    companion object {
        private const val TAG = "OrderRepository"
    }
}
