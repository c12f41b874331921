/*
 * Lists the four top-level screens, from setup through a decoy.
 */
package com.example.ui.viewmodel

enum class AppScreen {
    SETUP,
    AUTH,
    DASHBOARD,
    DECOY
}
