package com.quatavex.sgmusiclibrary.ui.screens

//function which retrieves the content type for the item at each index

private class ItemsContentType<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any?
) : (Int) -> Any? {
    /**
     * looks up by index, so items must be the same list the lazy list shows
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
