/*
 * Draws one audit log entry as a card for a lazy list, chosen by its index into the list the class
 * was built with. The card has a header row with the event code and a colour-coded status tag,
 * then the description, a footer row with coordinates and signature, and finally a dimmed
 * timestamp. Colours come from the theme's tactical palette.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.local.model.AuditLogEntity
import com.example.ui.theme.TacticalAmber
import com.example.ui.theme.TacticalCyan
import com.example.ui.theme.TacticalGreen
import com.example.ui.theme.TacticalRed
import com.example.ui.theme.TacticalSurfaceCard
import com.example.ui.theme.TacticalTextMuted
import com.example.ui.theme.TacticalTextWhite

/**
 * The list given here must match the one used for the lazy list's item count, or an index can fall
 * outside it.
 */
class CommsLogItemContent(private val items: List<AuditLogEntity>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing the list throws if the index is out of range; nothing here guards against that.
        val log = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = TacticalSurfaceCard)
        ) {
            Column(
                modifier = Modifier.padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = log.eventCode,
                        color = if (log.isEmergency) TacticalRed else TacticalCyan,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace
                    )
                    
                    // The match is exact and case-sensitive. "TX_OK" or "RETRIED_OK" gives green
                    // and "BUFFERED" gives amber. Any other string, such as "FAILED" or "tx_ok",
                    // falls through to red.
                    val codeStatusColor = when (log.status) {
                        "TX_OK", "RETRIED_OK" -> TacticalGreen
                        "BUFFERED" -> TacticalAmber
                        else -> TacticalRed
                    }
                    Text(
                        text = "[${log.status}]",
                        color = codeStatusColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = log.description,
                    color = TacticalTextWhite,
                    fontSize = 12.sp
                )
                Spacer(modifier = Modifier.height(6.dp))
                // SpaceBetween pins the coordinates to the left edge and the signature to the
                // right, with all spare width between them.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(
                        text = "Coords: ${log.latitude}, ${log.longitude}",
                        color = TacticalTextMuted,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "Sig: ${log.signatureShort}",
                        color = TacticalTextMuted,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
                // The timestamp sits on its own line under the footer row, using the muted colour
                // at 0.7 alpha so it reads dimmer than the coordinates.
                Text(
                    text = log.timestamp,
                    color = TacticalTextMuted.copy(alpha = 0.7f),
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
