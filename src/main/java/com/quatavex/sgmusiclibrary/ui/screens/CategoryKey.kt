/*
 * Maps each list index to the key computed from its category.
 */
package com.quatavex.sgmusiclibrary.ui.screens

private class CategoryKey<T>(
    private val items: List<T>,
    private val key: (T) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
