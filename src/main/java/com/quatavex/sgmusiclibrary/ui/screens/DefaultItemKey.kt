package com.quatavex.sgmusiclibrary.ui.screens

object DefaultItemKey : (Any) -> Any? {
    /**
     * Returns null for every item, so no item gets a key.
     */
    override fun invoke(p1: Any): Any? = null
}
