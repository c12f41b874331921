/*
 * Room table row for one logged event, holding its text, status, emergency flag, coordinates and a
 * short signature.
 */
package com.example.data.local.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id as 0 lets Room assign one on insert; createdAtMs comes from the clock when the object
 * is built.
 */
@Entity(tableName = "audit_log")
data class AuditLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val eventCode: String,
    val description: String,
    val timestamp: String,
    val status: String,
    val isEmergency: Boolean,
    val latitude: Double,
    val longitude: Double,
    val signatureShort: String,
    val createdAtMs: Long = System.currentTimeMillis()
)
