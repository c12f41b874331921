/*
 * Collects first-run settings: an operator name, an entry PIN typed twice, a duress PIN and a
 * dead-man check-in interval in seconds, each held in remembered Compose state. Input is cleaned
 * on every keystroke, so the state always holds values already trimmed to length and, for PINs, to
 * digits. Pressing save runs one local check, that both entry PINs match, and only then hands the
 * four values to onSubmit. Whatever string onSubmit returns becomes the on-screen error, and null
 * clears it.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.example.data.security.SecurePreferences.Companion.DEFAULT_DEAD_MAN_INTERVAL
import com.example.data.security.SecurePreferences.Companion.PIN_LENGTH
import com.example.ui.theme.TacticalBlack
import com.example.ui.theme.TacticalCyan
import com.example.ui.theme.TacticalRedGlow
import com.example.ui.theme.TacticalSurfaceCard
import com.example.ui.theme.TacticalTextMuted
import com.example.ui.theme.TacticalTextWhite

/** Primera ejecución: operador, dos PIN (entrada + coacción) e intervalo de check-in. */
@Composable
fun SetupScreen(onSubmit: (String, String, String, Int) -> String?) {
    var operator by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var pin2 by remember { mutableStateOf("") }
    var duress by remember { mutableStateOf("") }
    // Holds seconds, in the same units as the chip values below. If DEFAULT_DEAD_MAN_INTERVAL is
    // not one of 300, 600, 900 or 1800, no chip shows as selected until one is tapped, yet the
    // default is still what gets submitted.
    var timeout by remember { mutableIntStateOf(DEFAULT_DEAD_MAN_INTERVAL) } // 15 min por defecto
    // Null hides the red message row. Only the save button's onClick writes this value.
    var error by remember { mutableStateOf<String?>(null) }

    // One colour set shared by all four text fields, so they look alike on the dark card surface.
    val fieldColors = TextFieldDefaults.colors(
        focusedTextColor = TacticalTextWhite,
        unfocusedTextColor = TacticalTextWhite,
        focusedContainerColor = TacticalSurfaceCard,
        unfocusedContainerColor = TacticalSurfaceCard,
    )

    // Because verticalScroll comes before padding, the 24 dp inset sits inside the scrolled
    // content and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TacticalBlack)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = "NAD TACTICAL — CONFIGURACIÓN INICIAL",
            color = TacticalTextWhite,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            text = "Las alertas llegan al panel de la plataforma NAD como Novedades de prioridad Alta, con tu ubicación.",
            color = TacticalTextMuted,
            fontSize = 12.sp
        )

        // Truncates rather than rejects input: pasting 50 characters keeps the first 40.
        OutlinedTextField(
            value = operator,
            onValueChange = { operator = it.take(40) },
            modifier = Modifier.fillMaxWidth().testTag("setup_operator"),
            label = { Text("Operador") },
            singleLine = true,
            colors = fieldColors,
        )
        // The visible label reads PIN_LENGTH, so it follows the same constant the input filter
        // uses.
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it.filter { c -> c.isDigit() }.take(PIN_LENGTH) },
            modifier = Modifier.fillMaxWidth().testTag("setup_pin"),
            label = { Text("PIN para entrar ($PIN_LENGTH números)") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            colors = fieldColors,
        )
        // Cleaned exactly like pin, so the equality check on save compares two values treated the
        // same way.
        OutlinedTextField(
            value = pin2,
            onValueChange = { pin2 = it.filter { c -> c.isDigit() }.take(PIN_LENGTH) },
            modifier = Modifier.fillMaxWidth().testTag("setup_pin2"),
            label = { Text("Repetir PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            colors = fieldColors,
        )
        // The rule that this must differ from the entry PIN appears only as helper text. The save
        // handler never compares duress with pin, so any rejection on that point has to come back
        // as onSubmit's message.
        OutlinedTextField(
            value = duress,
            onValueChange = { duress = it.filter { c -> c.isDigit() }.take(PIN_LENGTH) },
            modifier = Modifier.fillMaxWidth().testTag("setup_duress"),
            label = { Text("PIN de COACCIÓN ($PIN_LENGTH números, distinto)") },
            supportingText = { Text("Debe ser distinto del PIN de entrada.") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            colors = fieldColors,
        )

        Text("Hombre muerto: pedir check-in cada", color = TacticalTextWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each pair maps seconds to a chip label. A chip is selected when timeout equals its
            // seconds, and tapping it stores those seconds.
            listOf(300 to "5 min", 600 to "10 min", 900 to "15 min", 1800 to "30 min").forEach { (sec, label) ->
                FilterChip(
                    selected = timeout == sec,
                    onClick = { timeout = sec },
                    label = { Text(label, fontSize = 11.sp) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = TacticalSurfaceCard,
                        labelColor = TacticalTextWhite,
                        selectedContainerColor = TacticalCyan,
                        selectedLabelColor = Color.Black,
                    )
                )
            }
        }

        // Shown just above the save button, so each press shows the result of the latest submit
        // attempt.
        error?.let { Text(it, color = TacticalRedGlow, fontSize = 13.sp) }

        Button(
            onClick = {
                error = when {
                    // A mismatch sets the message and skips onSubmit. Two empty or short PINs that
                    // match still pass this check and reach onSubmit, whose return value replaces
                    // any earlier error.
                    pin != pin2 -> "Los dos PIN no coinciden."
                    else -> onSubmit(operator, pin, duress, timeout)
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("setup_save"),
            colors = ButtonDefaults.buttonColors(containerColor = TacticalCyan, contentColor = Color.Black),
        ) {
            // Only the button's label. The storing itself happens in whatever onSubmit does.
            Text("GUARDAR EN KEYSTORE", fontWeight = FontWeight.Black)
        }
    }
}
