/*
 * Turns accelerometer readings into a face-down flag, exposed as a StateFlow that starts false.
 * startListening registers this object if the device has an accelerometer, and stopListening
 * removes it. While registered, each reading overwrites the flag, and collectors are notified only
 * when the value changes.
 */
package com.example.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Detecta con el acelerómetro si el teléfono está boca abajo (pantalla hacia el piso). */
class TacticalSensorManager(context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val faceDown = MutableStateFlow(false)

    fun isFaceDown(): Flow<Boolean> = faceDown.asStateFlow()

    fun startListening() {
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            // Without an accelerometer nothing is registered and the flag stays false.
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun stopListening() {
        sensorManager.unregisterListener(this)
    }

    /**
     * A z reading of -9.6 gives true. A tilted phone at z = -5.0 gives false, because the cut-off
     * is -8.0.
     */
    override fun onSensorChanged(event: SensorEvent) {
        // Boca abajo, la gravedad cae sobre -z: cerca de -9.8 m/s².
        faceDown.value = event.values[2] < FACE_DOWN_Z
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private companion object {
        const val FACE_DOWN_Z = -8.0f
    }
}
