/*
 * Turns a per-entity content-type function into an index-based one by passing items[i] to it.
 */
package com.example.ui.dialogs

import com.example.data.local.model.JamPacketEntity

internal class JamBufferDialogItemContentType(
    private val items: List<JamPacketEntity>,
    private val contentType: (JamPacketEntity) -> Any?
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
