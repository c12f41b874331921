package com.example.ui.dialogs

import kotlin.jvm.internal.Lambda

/**
 * Returns null for every argument, whatever its type.
 */
internal object JamBufferDialogDefaultKey : Lambda<Any?>(1), Function1<Any, Any?> {
    override operator fun invoke(it: Any): Any? = null
}
