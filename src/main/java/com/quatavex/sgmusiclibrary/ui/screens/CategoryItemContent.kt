/*
 * Builds one row of a lazy category list for a given index, taking the category string from the
 * items list. Tap and long-press handler objects are built around the shared MutableState holders
 * for the selected tab, artist chooser, drill-down and long-pressed category. Whatever the
 * handlers write to those holders is seen by any other code holding the same instances. The row
 * shows the name with a trailing arrow, and a divider follows it.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

//item content of the category list, builds the row for the category at a given index
private class CategoryItemContent(
    private val items: List<String>,
    private val selectedTab: MutableState<Int>,
    private val artistChooser: MutableState<String?>,
    private val drillDown: MutableState<Pair<Int, String>?>,
    private val longPressedCategory: MutableState<Pair<Int, String>?>
) {
    //executed for each category in the list, essentially "builds" each category
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index falls outside items, so the lazy list must
        // be sized from this same list.
        val cat = items[index]
        // Keyed only on the category name, so recomposing the same name reuses this handler
        // instance rather than allocating a new one.
        val onLongPress = remember(cat) {
            CategoryLongPressAction(cat, selectedTab, longPressedCategory)
        }
        // Unlike the long-press handler, the tap handler also receives the artist chooser and
        // drill-down holders.
        val onClick = remember(cat) {
            CategoryTapAction(cat, selectedTab, artistChooser, drillDown)
        }
        
        // custom layout, showing category name and then arrow to go into category
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onLongClick = onLongPress,
                    onClick = onClick
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Weight 1f gives the text all width left after the icon, so a long name is ellipsized
            // on one line instead of pushing the arrow off the row.
            Text(
                cat,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A null description marks the arrow as decorative for accessibility services.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Placed after the Row, outside the clickable modifier, so it lies below each row and is
        // not part of its touch area.
        HorizontalDivider()
    }
}
