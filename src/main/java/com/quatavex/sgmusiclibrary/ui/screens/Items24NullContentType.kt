/*
 * A content-type function that answers null for any item, null or not, so every row shares one
 * type.
 */
package com.quatavex.sgmusiclibrary.ui.screens

private object Items24NullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever its value or type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
