/*
 * Invoking it replaces the shared long-press state with the pair of 2 and the album name.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState

class AlbumLongPressAction(
    private val albumName: String,
    private val longPressedCategory: MutableState<Pair<Int, String>?>,
) : () -> Unit {
    override fun invoke() {
        longPressedCategory.value = 2 to albumName
    }
}
