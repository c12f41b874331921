/*
 * Supplies the shared dialog shell: a Compose Dialog holding a rounded, bordered black box, a
 * header row with the title and a close button, then the caller's content in a column. Callers
 * pass the title, the close button's test tag and icon, and the dismiss callback. That one
 * callback serves both the close button and the Dialog's own dismiss requests.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.TacticalBlack
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalTextWhite

/**
 * Marco de los diálogos del panel, como CustomEventDialog: fondo negro con borde, título y botón
 * de cierre (con [closeTag]) que llama a [onDismiss]. [modifier] va a la columna del contenido.
 */
@Composable
internal fun TacticalDialogFrame(
    title: String,
    closeTag: String,
    closeIcon: @Composable () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // By the Dialog's default properties, a back press or a tap outside the box reaches onDismiss
    // through onDismissRequest.
    Dialog(onDismissRequest = onDismiss) {
        // Background and border share the 12dp shape, so the border follows the rounded corners.
        // Padding comes last, so the 16dp gap sits inside the border.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .background(TacticalBlack, RoundedCornerShape(12.dp))
                .border(1.dp, TacticalBorder, RoundedCornerShape(12.dp))
                .padding(16.dp)
        ) {
            // The caller's modifier comes before fillMaxWidth. A scroll modifier passed here
            // therefore moves the header as well, not only the content.
            Column(modifier = modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleSmall.copy(
                            color = TacticalTextWhite,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                    // closeTag lets tests find this button in each dialog, and closeIcon fills its
                    // slot.
                    IconButton(onClick = onDismiss, modifier = Modifier.testTag(closeTag), content = closeIcon)
                }

                Spacer(modifier = Modifier.height(10.dp))

                // The content runs in ColumnScope, so the caller's children stack under the 10dp
                // spacer.
                content()
            }
        }
    }
}
