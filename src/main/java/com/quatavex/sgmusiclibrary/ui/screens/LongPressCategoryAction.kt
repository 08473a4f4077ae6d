/*
 * Records a long-pressed category by storing the tab index read at invocation time, paired with
 * the category name.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState

private class LongPressCategoryAction(
    private val name: String,
    private val selectedTab: MutableState<Int>,
    private val longPressedCategory: MutableState<Pair<Int, String>?>,
) : () -> Unit {
    override fun invoke() {
        longPressedCategory.value = selectedTab.value to name
    }
}
