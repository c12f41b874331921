package com.example

import android.Manifest
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupTest : AppTestSupport() {

    @Test fun firstStartShowsSetupOnASecureWindowAndAsksForPermissions() {
        val activity = launch()
        text("NAD TACTICAL — CONFIGURACIÓN INICIAL").assertExists()
        tag("setup_save").assertExists()
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)))
    }

    @Test fun batteryExemptionIsAskedOnlyWhileTheAppIsNotExempt() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS
        )
        val prompt = shadowOf(launch()).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.action)
        assertEquals("package:com.example", prompt.dataString)
        scenario!!.close()

        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations("com.example", true)
        assertNull(shadowOf(launch()).nextStartedActivity)
    }
}
