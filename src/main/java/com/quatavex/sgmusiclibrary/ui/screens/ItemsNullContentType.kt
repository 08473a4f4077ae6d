package com.quatavex.sgmusiclibrary.ui.screens

//default content type of the list: every item gets the same (null) content type

private object ItemsNullContentType : (Any) -> Any? {
    /**
     * null for every item puts all items in one content type, so any row can reuse another's
     * composition
     */
    override fun invoke(item: Any): Any? = null
}
