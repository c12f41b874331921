/*
 * Lists the buffered jam packets in a TacticalDialogFrame and offers a TRANSMITIR button that
 * calls onFlush. The packet count appears in the title, and the list scrolls inside a 380dp cap.
 * The button is enabled only while the list has packets. Nothing is removed here; what the list
 * shows depends on what the caller passes next.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.model.JamPacketEntity
import com.example.ui.theme.TacticalAmber
import com.example.ui.theme.TacticalTextMuted

@Composable
fun JamBufferDialog(packets: List<JamPacketEntity>, onFlush: () -> Unit, onDismiss: () -> Unit) {
    // The title is rebuilt from packets.size on each recomposition, so three packets give BUFFER
    // DE ALERTAS (3) and an empty buffer gives (0).
    TacticalDialogFrame("BUFFER DE ALERTAS (${packets.size})", "close_jam_buffer_btn", jamBufferCloseIcon, onDismiss) {
        if (packets.isEmpty()) {
            Text(
                text = "BUFFER VACÍO",
                color = TacticalTextMuted,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 380.dp)
                    .testTag("jam_buffer_list"),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // All rows share one content type, since JamBufferDialogDefaultContentType returns
                // null for every packet. Keys come from packet ids, which must be unique within
                // the list.
                items(
                    count = packets.size,
                    key = JamBufferDialogItemKey(packets) { it.id },
                    contentType = JamBufferDialogItemContentType(packets, JamBufferDialogDefaultContentType)
                ) { index ->
                    JamBufferDialogItemContent(packets)(this, index)
                }
            }
        }

        // This spacer sits after both branches, so the button keeps 12dp of clearance below either
        // the list or the empty text.
        Spacer(modifier = Modifier.height(12.dp))

        // Flushing only asks the view model to retransmit; the dialog stays open and the
        // list follows the buffer.
        Button(
            onClick = onFlush,
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .testTag("jam_buffer_flush_btn"),
            enabled = packets.isNotEmpty(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TacticalAmber, contentColor = Color.Black),
            content = jamBufferTransmitButtonContent
        )
    }
}
