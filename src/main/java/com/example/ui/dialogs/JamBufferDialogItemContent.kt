/*
 * Draws one list entry as a card for the JamPacketEntity found at a given index in the list passed
 * at construction. The invoke method takes a lazy item scope and an index, and everything it shows
 * is read from that single entity. A full-width top row holds the event code and the retry count.
 * Below it come the description, a shortened signature and the timestamp. Emergency packets are
 * marked only by the color of the event code.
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

import com.example.data.local.model.JamPacketEntity
import com.example.ui.theme.TacticalAmber
import com.example.ui.theme.TacticalCyan
import com.example.ui.theme.TacticalRed
import com.example.ui.theme.TacticalSurfaceCard
import com.example.ui.theme.TacticalTextMuted
import com.example.ui.theme.TacticalTextWhite

internal class JamBufferDialogItemContent(private val items: List<JamPacketEntity>) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must be in 0 until items.size, or the lookup throws IndexOutOfBoundsException,
        // so the list shown must match this list's size.
        val jamPacket = items[index]

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = TacticalSurfaceCard
            )
        ) {
            Column(
                modifier = Modifier.padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // SpaceBetween puts the event code at the left edge and the retry count at the
                // right edge of the full-width row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Emergency packets show their code in red, all others in amber.
                    Text(
                        text = jamPacket.eventCode,
                        color = if (jamPacket.isEmergency) TacticalRed else TacticalAmber,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "Reintentos: ${jamPacket.retryCount}",
                        color = TacticalTextMuted,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
                // Small fixed gaps separate the header row, the description and the signature
                // block.
                Spacer(Modifier.height(2.dp))
                Text(
                    text = jamPacket.description,
                    color = TacticalTextWhite,
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(4.dp))
                // take(16) keeps at most 16 characters, so a 64-character signature shows its
                // first 16. A shorter one shows whole, and the ellipsis is always appended.
                Text(
                    text = "Firma HMAC: ${jamPacket.signature.take(16)}…",
                    color = TacticalCyan,
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace
                )
                // The timestamp string is shown exactly as stored, with no formatting here.
                Text(
                    text = jamPacket.timestamp,
                    color = TacticalTextMuted,
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
