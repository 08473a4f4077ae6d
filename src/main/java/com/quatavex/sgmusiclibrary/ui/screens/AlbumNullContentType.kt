/*
 * A content-type function that gives every album item null, so all album items share one type.
 */
package com.quatavex.sgmusiclibrary.ui.screens

private object AlbumNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever its value or type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
