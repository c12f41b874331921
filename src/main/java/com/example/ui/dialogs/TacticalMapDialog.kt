/*
 * Shows the current position from a TacticalCoordinates value: latitude, longitude, whether there
 * is a GPS fix, accuracy in whole metres, and whether the position is exact or rounded. Two
 * buttons report the user's choice to the caller: REFRESCAR through onUpdateLocation and
 * TRANSMITIR C-30 through onConfirm. The dialog holds no state, so the card changes only when the
 * caller passes new coordinates.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.location.TacticalCoordinates
import com.example.ui.theme.TacticalAmber
import com.example.ui.theme.TacticalCyan
import com.example.ui.theme.TacticalGreen
import com.example.ui.theme.TacticalRed
import com.example.ui.theme.TacticalSurfaceCard
import com.example.ui.theme.TacticalTextMuted
import kotlin.math.roundToInt

@Composable
fun TacticalMapDialog(
    coordinates: TacticalCoordinates,
    onConfirm: () -> Unit,
    onUpdateLocation: () -> Unit,
    onDismiss: () -> Unit
) {
    TacticalDialogFrame("POSICIÓN TÁCTICA", "close_tactical_map_btn", tacticalMapCloseIcon, onDismiss) {
        // Coordinates are printed exactly as the Double holds them.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(TacticalSurfaceCard, RoundedCornerShape(8.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Interpolation uses Double's toString, so very small values switch to exponent
            // notation; for example, 0.0001 prints as 1.0E-4.
            Text(
                text = "LAT: ${coordinates.latitude}",
                modifier = Modifier.testTag("map_lat"),
                color = TacticalCyan,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            Text(
                text = "LON: ${coordinates.longitude}",
                modifier = Modifier.testTag("map_lon"),
                color = TacticalCyan,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // Fix state is shown in both text and colour: a green FIX GPS: SÍ when hasFix is true,
            // and a red SIN FIX otherwise.
            Text(
                text = if (coordinates.hasFix) "FIX GPS: SÍ" else "SIN FIX",
                color = if (coordinates.hasFix) TacticalGreen else TacticalRed,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
            // roundToInt rounds half up, so 7.5 shows as 8 m and 12.4 as 12 m. A NaN accuracy
            // makes it throw.
            Text(
                text = "PRECISIÓN: ${coordinates.accuracyMeters.roundToInt()} m",
                color = TacticalTextMuted,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
            Text(
                text = if (coordinates.isObfuscated) "REDONDEADA (~11 m)" else "EXACTA",
                color = if (coordinates.isObfuscated) TacticalAmber else TacticalTextMuted,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Neither button closes the dialog; only onDismiss does.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Both buttons take weight(1f), so they split the row width equally after the 8dp gap.
            // Refreshing only asks the caller for a new position.
            OutlinedButton(
                onClick = onUpdateLocation,
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .testTag("map_refresh_btn"),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, TacticalCyan),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = TacticalCyan),
                content = tacticalMapRefreshButtonContent
            )
            // onConfirm receives no arguments, so the caller must already hold the coordinates it
            // transmits.
            Button(
                onClick = onConfirm,
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .testTag("map_transmit_btn"),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = TacticalCyan, contentColor = Color.Black),
                content = tacticalMapTransmitButtonContent
            )
        }
    }
}
