/*
 * Shows a full-screen PIN entry form with a title, a hint, a masked numeric field and an INGRESAR
 * button. The typed PIN lives only in local state. Pressing the button hands it to onPinSubmit and
 * then clears the field, so the screen never checks the PIN itself.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.security.SecurePreferences.Companion.PIN_LENGTH
import com.example.ui.theme.TacticalBlack
import com.example.ui.theme.TacticalCyan
import com.example.ui.theme.TacticalSurfaceCard
import com.example.ui.theme.TacticalTextMuted
import com.example.ui.theme.TacticalTextWhite

/** Pantalla de acceso: solo informa el PIN ingresado; el view model decide qué sigue. */
@Composable
fun AuthScreen(onPinSubmit: (String) -> Unit) {
    // The PIN is held with remember, not rememberSaveable, so the typed digits are lost if the
    // activity is recreated, for example on rotation.
    var pin by remember { mutableStateOf("") }

    // spacedBy puts 12dp between each pair of children, and Alignment.Start left-aligns the title,
    // hint, field and button.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TacticalBlack)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Counting the 24dp padding and the 12dp spacing before the title, the title starts 60dp
        // below the top edge.
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = "NAD TACTICAL — ACCESO",
            color = TacticalTextWhite,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black
        )
        // The hint writes 4 as literal text, while the field limits input by PIN_LENGTH, so the
        // two must be changed together.
        Text(text = "Ingresá tu PIN de 4 números.", color = TacticalTextMuted, fontSize = 12.sp)

        // Only digits are kept, at most four.
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it.filter { c -> c.isDigit() }.take(PIN_LENGTH) },
            modifier = Modifier.fillMaxWidth().testTag("auth_pin"),
            label = { Text("PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedTextColor = TacticalTextWhite,
                unfocusedTextColor = TacticalTextWhite,
                focusedContainerColor = TacticalSurfaceCard,
                unfocusedContainerColor = TacticalSurfaceCard,
            ),
        )

        // The field is cleared after every submit, whatever the view model decides.
        Button(
            onClick = {
                onPinSubmit(pin)
                pin = ""
            },
            modifier = Modifier.fillMaxWidth().testTag("auth_submit"),
            colors = ButtonDefaults.buttonColors(containerColor = TacticalCyan, contentColor = Color.Black),
        ) {
            // Nothing disables the button for a short PIN, so an empty or partial PIN is submitted
            // as typed. FontWeight.Black matches the title's weight.
            Text("INGRESAR", fontWeight = FontWeight.Black)
        }
    }
}
