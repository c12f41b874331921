/*
 * Turns a per-entity key function into an index-based one by applying it to items[i].
 */
package com.example.ui.dialogs

import com.example.data.local.model.JamPacketEntity

internal class JamBufferDialogItemKey(
    private val items: List<JamPacketEntity>,
    private val key: (JamPacketEntity) -> Any
) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(items[i])
}
