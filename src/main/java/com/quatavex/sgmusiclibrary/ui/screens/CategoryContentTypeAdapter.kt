package com.quatavex.sgmusiclibrary.ui.screens

/** Maps a list index to the content type of the category at that position. */
private class CategoryContentTypeAdapter(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    /**
     * The index must be within items; a null result passes through unchanged.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
