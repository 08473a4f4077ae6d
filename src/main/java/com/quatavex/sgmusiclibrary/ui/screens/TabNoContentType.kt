package com.quatavex.sgmusiclibrary.ui.screens

/** Default content type for tab items: none. */
private object TabNoContentType : (LibraryTab) -> Any? {
    /**
     * Null gives every tab the same content type, so tab items can reuse each other's composition.
     */
    override fun invoke(item: LibraryTab): Any? {
        return null
    }
}
