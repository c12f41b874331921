/*
 * Room table row for one buffered event, holding its raw JSON payload, an encoded form and a
 * signature, plus a retry count and status.
 */
package com.example.data.local.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New rows start with status BUFFERED and retryCount 0 unless the caller passes other values.
 */
@Entity(tableName = "jam_buffer")
data class JamPacketEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val operatorId: String,
    val eventCode: String,
    val description: String,
    val latitude: Double,
    val longitude: Double,
    val isEmergency: Boolean,
    val rawPayloadJson: String,
    val encodedPayload: String,
    val signature: String,
    val timestamp: String,
    val createdAtMs: Long = System.currentTimeMillis(),
    val retryCount: Int = 0,
    val status: String = "BUFFERED"
)
