package com.quatavex.sgmusiclibrary.ui.screens

//default content type of the category list: every category gets the same (null) content type

private object CategoryNullContentType : (Any) -> Any? {
    /**
     * null for every item puts all categories in one content type, so any row can reuse another's
     * composition
     */
    override fun invoke(item: Any): Any? = null
}
