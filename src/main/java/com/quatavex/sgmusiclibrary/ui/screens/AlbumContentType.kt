/*
 * Turns a content-type function that takes an item into one that takes an index, by reading items
 * at that index.
 */
package com.quatavex.sgmusiclibrary.ui.screens

private class AlbumContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; contentType sees the item, not the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
