package com.quatavex.sgmusiclibrary.ui.screens

/** Maps a list index to the key of the category at that position. */
private class CategoryKeyAdapter(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    /**
     * Keys must be unique across items, and the index must be within items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
