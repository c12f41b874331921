/*
 * Closed set of UI effects: a toast, optionally marked error, or haptics.
 */
package com.example.ui.viewmodel

sealed class UiEvent {
    data class ShowToast(val message: String, val isError: Boolean = false) : UiEvent()
    object TriggerHaptic : UiEvent()
    object TriggerHeavyHaptic : UiEvent()
}
