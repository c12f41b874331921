/*
 * Stores the activation dialog's button contents and code-field label as top-level composable
 * lambdas, so each one is built once and reused on every recomposition.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Contenidos composables reutilizados por ActivacionDialog.kt.
 */

internal val activacionContinueButtonContent: @Composable RowScope.() -> Unit = {
                Text("CONTINUAR")
            }

/**
 * The RowScope receiver matches a Material 3 button's content slot. The text is a smaller 11.sp
 * size in a fixed color.
 */
internal val activacionLaterButtonContent: @Composable RowScope.() -> Unit = {
                Text(
                    "MÁS TARDE (el pánico funciona igual)",
                    fontSize = 11.sp,
                    color = Color(0xFFB0B8C1)
                )
            }

/**
 * It has no receiver, so it fits a plain label slot such as a text field's.
 */
internal val activacionCodeLabel: @Composable () -> Unit = {
                Text(
                    "CÓDIGO DE 6 NÚMEROS",
                    fontSize = 11.sp
                )
            }
