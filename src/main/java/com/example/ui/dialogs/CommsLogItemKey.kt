package com.example.ui.dialogs

import com.example.data.local.model.AuditLogEntity

// Maps a list index to the key of the item at that index.
class CommsLogItemKey(private val key: (AuditLogEntity) -> Any, private val items: List<AuditLogEntity>) : (Int) -> Any {
    /**
     * The index must lie within items, and Compose lazy lists require unique keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
