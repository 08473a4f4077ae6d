/*
 * Maps any category name to null, so a lazy list given this function treats every category row as
 * a single content type.
 */
package com.quatavex.sgmusiclibrary.ui.screens

/** Default content type for category items: none. */
private object CategoryNoContentType : (String) -> Any? {
    /**
     * Null gives every category row the same content type, so rows can reuse each other's
     * composition.
     */
    override fun invoke(item: String): Any? {
        return null
    }
}
