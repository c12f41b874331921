package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.data.local.model.AuditLogEntity
import com.example.ui.theme.TacticalBlack
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalTextMuted
import com.example.ui.theme.TacticalTextWhite

@Composable
fun CommsLogDialog(entries: List<AuditLogEntity>, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .background(TacticalBlack, RoundedCornerShape(12.dp))
                .border(1.dp, TacticalBorder, RoundedCornerShape(12.dp))
                .padding(16.dp)
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "REGISTRO DE COMUNICACIONES",
                        style = MaterialTheme.typography.titleSmall.copy(
                            color = TacticalTextWhite,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                    IconButton(onClick = onDismiss, modifier = Modifier.testTag("close_comms_log_btn")) {
                        commsLogCloseIcon()
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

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
                        items(
                            count = entries.size,
                            key = ItemKeyLambda({ (it as AuditLogEntity).id }, entries),
                            contentType = ItemContentTypeLambda(NullContentType, entries)
                        ) { index ->
                            CommsLogItemContent(entries)(this, index)
                        }
                    }
                }
            }
        }
    }
}
