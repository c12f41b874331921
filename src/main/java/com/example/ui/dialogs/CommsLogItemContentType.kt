package com.example.ui.dialogs

import com.example.data.local.model.AuditLogEntity

// Maps a list index to the content type of the item at that index.
class CommsLogItemContentType(private val contentType: (Any?) -> Any?, private val items: List<AuditLogEntity>) : (Int) -> Any? {
    /**
     * The items list must match the list the lazy list counts.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
