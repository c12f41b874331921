/*
 * Shows a modal dialog that asks for a six-digit activation code and passes it to the suspending
 * onActivar callback. Four remembered state values decide what is drawn: the entry form, or a
 * success message once activation has worked. Pressing the activate button marks the dialog busy
 * and launches onActivar in the composition's coroutine scope. A null result switches to the
 * success view, and any other result is shown as the error text. Dismissing the dialog, the
 * "later" button and the success button all end by calling onMasTarde.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

/** Pide el código de activación de 6 dígitos. onActivar devuelve null si salió bien,
 *  o el mensaje de error a mostrar. */
@Composable
fun ActivacionDialog(
    onActivar: suspend (String) -> String?,
    onMasTarde: () -> Unit
) {
    // The scope belongs to this composition, so a pending onActivar call is cancelled if the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()
    var codigo by remember { mutableStateOf("") }
    // Stays true while a request is pending, which keeps the activate button disabled and blocks a
    // second submit.
    var enviando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Nothing sets this back to false, so after a success the form does not come back.
    var listo by remember { mutableStateOf(false) }

    // Tapping outside or pressing back calls onMasTarde, even while a request is still pending.
    Dialog(onDismissRequest = onMasTarde) {
        Column(
            modifier = Modifier.fillMaxWidth().background(Color(0xFF111418), RoundedCornerShape(12.dp)).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("ACTIVAR ESTE CELULAR", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (listo) {
                Text("Listo: este celular quedó activado para tu empresa.", color = Color(0xFF4CAF50), textAlign = TextAlign.Center)
                Button(onClick = onMasTarde, modifier = Modifier.fillMaxWidth()) { Text("ABRIR LA APP") }
            } else {
                Text(
                    "Escribí el código de 6 números que te dio tu empresa (lo genera en el panel con \"Agregar celular\"). Sirve una sola vez y vence en 24 horas.",
                    color = Color(0xFFB0B8C1), fontSize = 12.sp, textAlign = TextAlign.Center
                )
                OutlinedTextField(
                    value = codigo,
                    onValueChange = { v -> codigo = v.filter { it.isDigit() }.take(6); error = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Código") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                        focusedContainerColor = Color(0xFF1B1F24), unfocusedContainerColor = Color(0xFF1B1F24)
                    )
                )
                // The message stays until the next edit, or until another failed attempt replaces
                // it.
                error?.let { e -> Text(e, color = Color(0xFFEF5350), fontSize = 12.sp, textAlign = TextAlign.Center) }
                Button(
                    onClick = {
                        enviando = true
                        scope.launch {
                            val e = onActivar(codigo)
                            // Null means success under the callback's contract. Any returned
                            // string becomes the visible error.
                            if (e == null) listo = true else error = e
                            // The busy flag is reset after both outcomes, so the button works
                            // again after a failure.
                            enviando = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = codigo.length == 6 && !enviando,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
                ) {
                    Text(if (enviando) "ACTIVANDO…" else "ACTIVAR")
                }
                // Uses the same callback as dismissing the dialog, so the caller cannot tell the
                // two apart.
                TextButton(onClick = onMasTarde) { Text("Más tarde (no hay flota todavía)", color = Color(0xFF8FA0BF)) }
                Spacer(Modifier.height(2.dp))
            }
        }
    }
}
