/*
 * Invoking it sets the shared drill-down state to the pair of 2 and the album name.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState

class AlbumDrillDownAction(
    private val albumName: String,
    private val drillDown: MutableState<Pair<Int, String>?>,
) : () -> Unit {
    override fun invoke() {
        drillDown.value = 2 to albumName
    }
}
