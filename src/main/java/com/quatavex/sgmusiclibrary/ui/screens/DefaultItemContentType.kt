/*
 * A public content-type function that answers null for any non-null item, giving all items one
 * shared type.
 */
package com.quatavex.sgmusiclibrary.ui.screens

object DefaultItemContentType : (Any) -> Any? {
    /**
     * Returns null for every item, so every item shares one content type.
     */
    override fun invoke(item: Any): Any? = null
}
