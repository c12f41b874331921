package com.example.ui.dialogs

import com.example.data.local.model.JamPacketEntity
import kotlin.jvm.internal.Lambda

internal class JamBufferDialogItemKey(
    private val items: List<JamPacketEntity>,
    private val key: (JamPacketEntity) -> Any?
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Returns the key of items[i]; an index outside items throws.
     */
    override operator fun invoke(i: Int): Any? = key.invoke(items[i])
}
