/*
 * Shows a fixed, read-only warehouse inventory with a title row and an exit button; nothing here
 * reads app state, so the onExit callback is the only way off the screen. The item list is built
 * once and handed to a LazyColumn keyed by item id, and each entry becomes a Card with title, id
 * and location on the left and stock and status on the right. AuthTest finds this screen by the
 * decoy_list tag and leaves it through decoy_exit.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pantalla señuelo bajo coacción: un inventario de depósito común, con colores claros y sin nada
 * que recuerde a la app de vigilancia.
 */
@Composable
fun DecoyScreen(onExit: () -> Unit) {
    // remember keeps one list instance across recompositions; ids must stay unique because the
    // LazyColumn below uses them as item keys.
    val inventory = remember {
        listOf(
            DecoyItem("A-101", "Cajas de cartón 40x30", "Estante A1", "320 u.", "En stock"),
            DecoyItem("A-102", "Cinta de embalar", "Estante A2", "12 u.", "Stock bajo", isCritical = true),
            DecoyItem("B-201", "Pallets de madera", "Playa B", "48 u.", "En stock"),
            DecoyItem("B-202", "Film stretch", "Estante B3", "0 u.", "Sin stock", isCritical = true),
            DecoyItem("C-301", "Guantes de trabajo", "Estante C1", "95 pares", "En stock"),
            DecoyItem("C-302", "Etiquetas térmicas", "Estante C2", "1.500 u.", "Pedido en curso"),
            DecoyItem("D-401", "Precintos plásticos", "Estante D1", "30 u.", "Stock bajo", isCritical = true)
        )
    }

    // background comes before padding in the chain, so the background fills the whole screen while
    // the content sits 16 dp in; header, divider and list are spaced 8 dp apart.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // SpaceBetween puts the title at the left edge and the exit button at the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Inventario — Depósito Central", color = Color(0xFF212121), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The only interactive element on the screen: a tap calls onExit, and the decoy_exit
            // tag is how tests reach it.
            TextButton(onClick = onExit, modifier = Modifier.testTag("decoy_exit")) {
                Text("Salir", color = Color(0xFF1565C0))
            }
        }
        HorizontalDivider(color = Color(0xFFE0E0E0))

        // weight(1f) gives the list whatever height the header and divider leave, so the items
        // scroll inside it instead of pushing the column past the screen.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f).testTag("decoy_list"),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Two DecoyItem entries with the same id would make LazyColumn throw on the duplicate
            // key; each card is built only from its own item's fields.
            items(inventory, key = { it.id }) { item ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(6.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    // Left column holds title and a secondary line; the right column, end-aligned,
                    // holds stock and status.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(item.title, color = Color(0xFF212121), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            // Id and location joined by a middle dot, for example A-101 · Estante
                            // A1.
                            Text("${item.id} · ${item.location}", color = Color(0xFF757575), fontSize = 12.sp)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            // Stock is a preformatted string shown as is, such as 1.500 u., with
                            // no number formatting applied.
                            Text(item.stock, color = Color(0xFF212121), fontSize = 13.sp)
                            // Critical items show their status in red.
                            Text(
                                item.status,
                                color = if (item.isCritical) Color(0xFFC62828) else Color(0xFF2E7D32),
                                fontSize = 11.sp,
                                fontWeight = if (item.isCritical) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
            }
        }
    }
}
