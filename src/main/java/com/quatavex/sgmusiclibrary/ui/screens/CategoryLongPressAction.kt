/*
 * Invoking it stores the tab selected at press time, not at construction, together with the name
 * as the long-pressed category.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState

class CategoryLongPressAction(
    private val name: String,
    private val selectedTab: MutableState<Int>,
    private val longPressedCategory: MutableState<Pair<Int, String>?>,
) : () -> Unit {
    override fun invoke() {
        longPressedCategory.value = selectedTab.value to name
    }
}
