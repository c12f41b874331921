package com.example.ui.dialogs

// Default content type for list items: always null.
object NullContentType : (Any?) -> Any? {
    /**
     * Every item yields null, so Compose treats all rows as one reusable type.
     */
    override fun invoke(item: Any?): Any? = null
}
