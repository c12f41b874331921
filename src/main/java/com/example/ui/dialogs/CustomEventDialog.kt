/*
 * Shows a modal form that collects an uppercase code, a free-text description and an urgency flag,
 * and passes them to onDispatch when the send button is pressed. The three values live in
 * remembered state inside this composable. Each keystroke or checkbox tap updates that state and
 * recomposes the dialog, and the send handler reads the current values. The close icon and the
 * dialog's own dismiss request both call onDismiss. Sending calls only onDispatch, so the caller
 * must remove the dialog from composition there if it should close after dispatch.
 */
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TacticalBlack
import com.example.ui.theme.TacticalBorder
import com.example.ui.theme.TacticalCyan
import com.example.ui.theme.TacticalRed
import com.example.ui.theme.TacticalSurfaceCard
import com.example.ui.theme.TacticalTextMuted
import com.example.ui.theme.TacticalTextWhite

@Composable
fun CustomEventDialog(
    onDispatch: (code: String, description: String, isUrgent: Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    // Plain remember keeps these values across recompositions only; they start over as empty and
    // false each time the dialog enters composition, and unlike rememberSaveable they are not
    // restored after activity recreation.
    var code by remember { mutableStateOf("") }
    var desc by remember { mutableStateOf("") }
    var isUrgent by remember { mutableStateOf(false) }

    // Dialog calls onDismissRequest on a back press or a tap outside the window under its default
    // properties, so these paths and the close icon lead to the same callback.
    Dialog(onDismissRequest = onDismiss) {
        // Modifier order matters: background and border share the 12.dp shape so their corners
        // line up, and padding comes last so content sits inside the border rather than under it.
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
                        text = "DISPATCH TÁCTICO PERSONALIZADO",
                        style = MaterialTheme.typography.titleSmall.copy(
                            color = TacticalTextWhite,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                    // The close button goes straight to onDismiss without clearing the fields;
                    // because the state is local, it only resets if the caller removes the dialog.
                    IconButton(onClick = onDismiss, modifier = Modifier.testTag("close_custom_event_btn")) {
                        Icon(Icons.Filled.Close, contentDescription = null, tint = TacticalCyan)
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // onValueChange uppercases every edit, so typing "cloaked" stores "CLOAKED". The
                // stored code is always uppercase, and dispatch only has to trim whitespace.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.uppercase() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("custom_code_input"),
                    label = { Text("CÓDIGO / ID OPERATIVO (EJ: CLOAKED)") },
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = TacticalTextWhite,
                        unfocusedTextColor = TacticalTextWhite,
                        focusedContainerColor = TacticalSurfaceCard,
                        unfocusedContainerColor = TacticalSurfaceCard
                    )
                )

                Spacer(modifier = Modifier.height(8.dp))

                // The description is stored exactly as typed, including surrounding spaces, and is
                // cleaned only when it is sent.
                OutlinedTextField(
                    value = desc,
                    onValueChange = { desc = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("custom_desc_input"),
                    label = { Text("DESCRIPCIÓN / TEXTO DE LA MISIÓN") },
                    singleLine = false,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = TacticalTextWhite,
                        unfocusedTextColor = TacticalTextWhite,
                        focusedContainerColor = TacticalSurfaceCard,
                        unfocusedContainerColor = TacticalSurfaceCard
                    )
                )

                Spacer(modifier = Modifier.height(8.dp))

                // Urgent Toggle
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The single isUrgent flag drives this checkbox, the label colour below and
                    // the send button's colours, so one tap restyles all three.
                    Checkbox(
                        checked = isUrgent,
                        onCheckedChange = { isUrgent = it },
                        colors = CheckboxDefaults.colors(checkedColor = TacticalRed)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "MARCAR COMO DISPARO PRIORITARIO / SOCORRO",
                        color = if (isUrgent) TacticalRed else TacticalTextMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // The enabled flag and the check inside onClick use the same isNotBlank test. A
                // code of only spaces such as "   " keeps the button disabled and is never sent.
                Button(
                    onClick = {
                        if (code.isNotBlank()) {
                            // The guard ensures the trimmed code is non-empty. A blank description
                            // falls back to the fixed label. For example, code " ALPHA ",
                            // description "  " and no urgency produce onDispatch("ALPHA", "REPORTE
                            // TÁCTICO", false).
                            onDispatch(
                                code.trim(),
                                desc.trim().ifEmpty { "REPORTE TÁCTICO" },
                                isUrgent
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .testTag("custom_event_send_btn"),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isUrgent) TacticalRed else TacticalCyan,
                        contentColor = if (isUrgent) Color.White else Color.Black
                    ),
                    enabled = code.isNotBlank()
                ) {
                    // The label stays the same whether or not the send is marked urgent; only the
                    // colours change.
                    Text(text = "ENVIAR AL SISTEMA", fontWeight = FontWeight.ExtraBold)
                }
            }
        }
    }
}
