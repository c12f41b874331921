package com.example.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.detectTapGestures_Hold_SafeWrapper(
    isTransmitting: Boolean,
    coroutineScope: CoroutineScope,
    onDuressWipe: () -> Unit,
    holdProgress: MutableFloatState
) {
    // While transmitting, no detector is installed, so holds are ignored.
    if (!isTransmitting) {
        detectTapGestures(
            onPress = {
                val startTime = System.currentTimeMillis()
                var isExecuted = false
                val progressJob = coroutineScope.launch {
                    while (isActive) {
                        // Wall time drives progress, so delay jitter doesn't slow it: 800 ms gives
                        // 0.5.
                        val elapsed = System.currentTimeMillis() - startTime
                        // Progress fills over 1.6 seconds of holding
                        val calculatedProgress = (elapsed / 1600f).coerceIn(0f, 1f)
                        
                        holdProgress.floatValue = calculatedProgress
                        
                        if (calculatedProgress >= 1f && !isExecuted) {
                            // Fires the wipe at most once per press.
                            isExecuted = true
                            onDuressWipe()
                            break
                        }
                        // Suspends here, so cancel() on release stops the loop before 1600 ms.
                        delay(16L) // 60 FPS equivalent precision refresh
                    }
                }
                
                tryAwaitRelease()
                progressJob.cancel()
                holdProgress.floatValue = 0f
            }
        )
    }
}
