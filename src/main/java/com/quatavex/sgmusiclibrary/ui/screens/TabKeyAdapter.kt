package com.quatavex.sgmusiclibrary.ui.screens

/** Maps a list index to the key of the tab at that position. */
private class TabKeyAdapter(
    private val key: (LibraryTab) -> Any,
    private val items: List<LibraryTab>
) : (Int) -> Any {
    /**
     * Keys must be unique across items, and the index must be within items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
