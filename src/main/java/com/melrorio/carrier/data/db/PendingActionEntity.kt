package com.melrorio.carrier.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A queued write-back operation waiting to be sent. Type is a short string
 * naming the kind of action.
 */
@Entity(tableName = "pending_actions")
data class PendingActionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val orderCode: String,
    val type: String,
    val payloadJson: String?,
    val createdAt: Long,
    val attempts: Int = 0,
    val lastError: String? = null,
)
