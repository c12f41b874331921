/*
 * Supplies a content-type function that returns null for every item.
 */
package com.example.ui.dialogs

internal object JamBufferDialogDefaultContentType : (Any) -> Any? {
    override operator fun invoke(item: Any): Any? = null
}
