/*
 * Runs a shift-start checklist of five fixed items, each shown as a row with an icon, title,
 * subtitle and checkbox. Ticked item ids live in a set held by remember, so the ticks reset
 * whenever the dialog leaves composition. Confirming turns the checklist state into one line of
 * text and passes it with the PRE-TURNO code to onConfirm. Closing goes through the frame's close
 * button to onDismiss.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TacticalCyan
import com.example.ui.theme.TacticalGreen
import com.example.ui.theme.TacticalSurfaceCard
import com.example.ui.theme.TacticalTextMuted
import com.example.ui.theme.TacticalTextWhite

/**
 * Every confirmation carries this code, however many items were ticked.
 */
private const val PRE_SHIFT_CODE = "PRE-TURNO"

@Composable
fun PreFlightCheckDialog(
    onConfirm: (code: String, description: String) -> Unit,
    onDismiss: () -> Unit
) {
    // The list is built once per composition of the dialog. Each id must be distinct, because both
    // the checked set and the check_ test tags are keyed by it; two items with one id would tick
    // together.
    val checks = remember {
        listOf(
            ConvoyCheckItem("radio", "Radio", "Batería cargada y canal probado", Icons.Default.Radio),
            ConvoyCheckItem("linterna", "Linterna", "Encendida y con pilas de repuesto", Icons.Default.FlashlightOn),
            ConvoyCheckItem("uniforme", "Uniforme y credencial", "Credencial visible y vigente", Icons.Default.Badge),
            ConvoyCheckItem("perimetro", "Recorrida del perímetro", "Accesos y cerramientos revisados", Icons.AutoMirrored.Filled.DirectionsWalk),
            ConvoyCheckItem("libro", "Libro de novedades", "Leído y firmado el relevo", Icons.AutoMirrored.Filled.MenuBook)
        )
    }
    // Ids of ticked items; everything starts unticked each time the dialog is shown.
    var checked by remember { mutableStateOf(setOf<String>()) }

    // The scroll modifier goes to the frame's content column, so the title, all five rows and the
    // confirm button scroll together on short screens.
    TacticalDialogFrame("CHEQUEO PRE-TURNO", "close_preflight_btn", preFlightCloseIcon, onDismiss, Modifier.verticalScroll(rememberScrollState())) {
        checks.forEach { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .background(TacticalSurfaceCard, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon has no content description because the title text beside it already
                // names the item.
                Icon(item.icon, contentDescription = null, tint = TacticalCyan, modifier = Modifier.size(20.dp))
                Spacer(modifier = Modifier.width(10.dp))
                // weight(1f) gives the text column all the width left after the icon, spacer and
                // checkbox, which keeps the checkbox at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.title, color = TacticalTextWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(item.subtitle, color = TacticalTextMuted, fontSize = 10.sp)
                }
                // Each toggle builds a new set and assigns it, and that assignment is what
                // triggers recomposition. Adding an id already present, or removing one that is
                // absent, leaves the set as it was.
                Checkbox(
                    checked = item.id in checked,
                    onCheckedChange = { checked = if (it) checked + item.id else checked - item.id },
                    modifier = Modifier.testTag("check_${item.id}"),
                    colors = CheckboxDefaults.colors(checkedColor = TacticalGreen)
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Confirming is allowed with items missing; the description names them.
        Button(
            onClick = {
                val missing = checks.filter { it.id !in checked }.map { it.title }
                val done = checks.size - missing.size
                val tail = if (missing.isEmpty()) "Todo completo" else "Faltan: ${missing.joinToString(", ")}"
                onConfirm(PRE_SHIFT_CODE, "Chequeo pre-turno: $done/${checks.size} OK. $tail")
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
                .testTag("preflight_confirm_btn"),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TacticalCyan, contentColor = Color.Black)
        ) {
            Text(text = "CONFIRMAR CHEQUEO", fontWeight = FontWeight.ExtraBold)
        }
    }
}
