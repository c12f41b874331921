/*
 * Shows the audit log entries in a dialog built on TacticalDialogFrame. An empty list shows a
 * muted SIN REGISTROS line; otherwise a lazy column renders one row per entry. The caller owns the
 * list and the dismiss callback, and the dialog keeps no state of its own.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.model.AuditLogEntity
import com.example.ui.theme.TacticalTextMuted

@Composable
fun CommsLogDialog(entries: List<AuditLogEntity>, onDismiss: () -> Unit) {
    TacticalDialogFrame("REGISTRO DE COMUNICACIONES", "close_comms_log_btn", commsLogCloseIcon, onDismiss) {
        // This is checked on each recomposition, so the dialog switches between the placeholder
        // and the list as the caller's list changes.
        if (entries.isEmpty()) {
            Text(
                text = "SIN REGISTROS",
                color = TacticalTextMuted,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        } else {
            // Rows are keyed by the entity id; the height is capped so a long log scrolls
            // inside the dialog.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .testTag("comms_log_list"),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Key, content type and row content all index the same entries list that sets
                // count, so index i always means entries[i]. Two entries sharing an id would give
                // duplicate keys.
                items(
                    count = entries.size,
                    key = CommsLogItemKey({ it.id }, entries),
                    contentType = CommsLogItemContentType(NullContentType, entries)
                ) { index ->
                    CommsLogItemContent(entries)(this, index)
                }
            }
        }
    }
}
