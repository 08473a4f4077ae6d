package com.quatavex.sgmusiclibrary.ui.screens

/** Maps a list index to the content type of the tab at that position. */
private class TabContentTypeAdapter(
    private val contentType: (LibraryTab) -> Any?,
    private val items: List<LibraryTab>
) : (Int) -> Any? {
    /**
     * The index must be within items; a null result passes through unchanged.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
