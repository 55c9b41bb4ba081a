package com.melrorio.carrier.ui.checkout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.carrier.data.CartKind
import com.melrorio.carrier.data.CartLine
import com.melrorio.carrier.data.CartRepository
import com.melrorio.carrier.data.StorefrontRepository
import com.melrorio.carrier.data.api.CheckoutLine
import com.melrorio.carrier.data.api.CheckoutRequest
import com.melrorio.carrier.data.api.CustomerRecipientDto
import com.melrorio.carrier.data.api.OrderStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Items + subtotal come from the local cart; the recipient is picked from the server's
 *  recipient list. */
class CheckoutViewModel(
    private val repo: StorefrontRepository,
    private val cart: CartRepository
) : ViewModel() {

    /**
     * WhileSubscribed keeps collecting for five seconds after the last subscriber, so a brief UI
     * gap does not restart it.
     */
    val lines: StateFlow<List<CartLine>> = cart.observeCart()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val subtotal: StateFlow<Double> = cart.observeSubtotal()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0.0)

    private val _recipients = MutableStateFlow<List<CustomerRecipientDto>>(emptyList())
    val recipients: StateFlow<List<CustomerRecipientDto>> = _recipients.asStateFlow()
    private val _selectedRecipientId = MutableStateFlow<Int?>(null)
    val selectedRecipientId: StateFlow<Int?> = _selectedRecipientId.asStateFlow()
    private val _placing = MutableStateFlow(false)
    val placing: StateFlow<Boolean> = _placing.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _phase = MutableStateFlow<CheckoutPhase>(CheckoutPhase.Idle)
    val phase: StateFlow<CheckoutPhase> = _phase.asStateFlow()
    /** The payment page URL already opened, so a new composition doesn't open it again. */
    var openedRedirectUrl: String? = null

    init { loadRecipients() }

    /** Load (or reload) the recipient list, selecting the first one if none is chosen yet. */
    fun loadRecipients() {
        viewModelScope.launch {
            repo.recipients()
                .onSuccess { list ->
                    _recipients.value = list
                    // A successful reload clears any earlier error, including a checkout error.
                    _error.value = null
                    // Keeps a user's or newly created choice across reloads; an empty list leaves
                    // the selection null.
                    if (_selectedRecipientId.value == null) {
                        _selectedRecipientId.value = list.firstOrNull()?.id
                    }
                }
                .onFailure { _error.value = "Couldn't load recipients: ${it.message}" }
        }
    }

    /** Select a just-created recipient and refresh the list. */
    fun onRecipientCreated(id: Int) {
        // Selected before the reload so the null check in loadRecipients does not replace it with
        // the first entry.
        _selectedRecipientId.value = id
        loadRecipients()
    }

    fun selectRecipient(id: Int) { _selectedRecipientId.value = id }

    /** Re-fetch the order to see whether payment has been collected. */
    fun refreshPaymentStatus() {
        // Only meaningful while awaiting hosted payment; Idle and Done are left untouched.
        val redirect = _phase.value as? CheckoutPhase.Redirect ?: return
        viewModelScope.launch {
            repo.myOrder(redirect.code).onSuccess { dto ->
                if (dto.status >= OrderStatus.Paid.code) {
                    _phase.value = CheckoutPhase.Done(dto.code, dto.totalCad)
                }
            }
        }
    }

    fun placeOrder() {
        // A tap that lands before the button shows as disabled sends no second order.
        if (_placing.value) return
        val recipientId = _selectedRecipientId.value ?: run {
            _error.value = "Please choose a delivery recipient."
            return
        }
        // Each line sets exactly one of the product or combo id, by kind; the other stays null.
        val checkoutLines = lines.value.map {
            CheckoutLine(
                it.id.takeIf { _ -> it.kind == CartKind.PRODUCT },
                it.id.takeIf { _ -> it.kind == CartKind.COMBO },
                it.qty,
            )
        }
        if (checkoutLines.isEmpty()) {
            _error.value = "Your cart is empty."
            return
        }
        // Reset on both success and failure so the button cannot stay disabled.
        _placing.value = true
        _error.value = null
        // Captured before clear() zeroes the subtotal, so a response with a zero totalCad
        // can still show a real total.
        val localSubtotal = subtotal.value
        viewModelScope.launch {
            repo.checkout(CheckoutRequest(recipientId, checkoutLines))
                .onSuccess {
                    // The cart is cleared as soon as the order is accepted, even if payment is
                    // still pending.
                    cart.clear()
                    _placing.value = false
                    // A redirect URL means payment is still pending on the hosted page;
                    // otherwise the order is complete.
                    _phase.value = if (!it.redirectUrl.isNullOrBlank()) {
                        CheckoutPhase.Redirect(it.redirectUrl, it.code)
                    } else {
                        CheckoutPhase.Done(
                            code = it.code,
                            total = if (it.totalCad > 0) it.totalCad else localSubtotal,
                        )
                    }
                }
                .onFailure { _placing.value = false; _error.value = it.message ?: "Checkout failed." }
        }
    }
}
