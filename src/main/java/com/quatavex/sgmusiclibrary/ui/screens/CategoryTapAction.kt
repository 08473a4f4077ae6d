/*
 * Handles a tap on a category name using the tab value read at tap time. For 1, the name goes to
 * the artist chooser. For any other value, it drills down with that tab and the name.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState

class CategoryTapAction(
    private val name: String,
    private val selectedTab: MutableState<Int>,
    private val artistChooser: MutableState<String?>,
    private val drillDown: MutableState<Pair<Int, String>?>,
) : () -> Unit {
    override fun invoke() {
        if (selectedTab.value == 1) artistChooser.value = name
        else drillDown.value = selectedTab.value to name
    }
}
