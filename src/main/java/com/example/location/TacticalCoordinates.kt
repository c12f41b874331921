package com.example.location

/**
 * Data class to encapsulate tactical coordinates and privacy state
 */
data class TacticalCoordinates(
    val latitude: Double,
    val longitude: Double,
    val isObfuscated: Boolean = true,
    val accuracyMeters: Float = 0f,
    val hasFix: Boolean = false
)
