package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState

/**
 * The tab is read on each tap, not at construction; tab 1 never touches drillDown.
 */
private class CategoryClickAction(
    private val name: String,
    private val selectedTab: MutableState<Int>,
    private val artistChooser: MutableState<String?>,
    private val drillDown: MutableState<Pair<Int, String>?>,
) : () -> Unit {
    override fun invoke() {
        // Tab 1 opens the artist chooser; other tabs drill down into the category
        if (selectedTab.value == 1) artistChooser.value = name
        else drillDown.value = selectedTab.value to name
    }
}
