/*
 * Draws one row of a category list in a lazy list, taking its label from items by index. It does
 * not call back to a handler; it writes to MutableState holders owned by the caller. A tap stores
 * the selected tab paired with the label in drillDown, and a long press stores the label in
 * longPressedCategory.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.combinedClickable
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Row content for one entry of a category list (artists, albums, ...). */
private class CategoryListItem(
    private val items: List<String>,
    private val selectedTab: MutableState<LibraryTab>,
    private val longPressedCategory: MutableState<String?>,
    private val artistChooser: MutableState<Pair<Int, String>?>,
    private val drillDown: MutableState<Pair<LibraryTab, String>?>
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must be within items, or the list lookup throws.
        val label = items[index]
        // selectedTab is read when the row is tapped, not when it is drawn, so a tap on "Jazz"
        // stores the tab that is active at that moment, paired with "Jazz".
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onLongClick = { longPressedCategory.value = label },
                    onClick = { drillDown.value = selectedTab.value to label }
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label whatever width the arrow leaves, so a long label is cut
            // to one line with an ellipsis and the icon stays in view.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The divider is drawn below the Row, so it is outside the clickable area.
        HorizontalDivider()
    }
}
