package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/** ID of the newly created recipient. */
@Serializable
data class RecipientCreatedResponse(val id: Int)
