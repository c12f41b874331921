package com.example.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/** Pedidos al sistema que el servicio de guardia necesita para seguir vivo. */
object PermisosArranque {

    /** Pide quitar la optimización de batería para esta app, solo si todavía la tiene. */
    @SuppressLint("BatteryLife")
    fun pedirBateriaSinRestricciones(activity: Activity) {
        val power = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (power.isIgnoringBatteryOptimizations(activity.packageName)) return
        activity.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
        )
    }
}
