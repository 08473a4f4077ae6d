/*
 * Draws one album row in a lazy list: the album name on one ellipsized line and a trailing arrow.
 * The class holds the album names and two MutableStates owned by the caller. A long press writes
 * (2, name) into longPressedCategory and a tap writes (2, name) into drillDown, and the caller
 * acts on those changes. The invoke extension runs in LazyItemScope, so it is called from a lazy
 * list's item content with the row's index.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The two states are passed by reference, so writes made here are seen wherever the caller reads
 * them.
 */
private class AlbumItemContent(
    private val items: List<String>,
    private val longPressedCategory: MutableState<Pair<Int, String>?>,
    private val drillDown: MutableState<Pair<Int, String>?>,
) {
    // Album row: long press opens the category menu, tap drills into the album (tab 2)
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // Index must lie within items, or this lookup throws.
        val name = items[index]
        // remember(name) rebuilds both click lambdas only when the name changes, so they never
        // hold an outdated name.
        Row(
            modifier = Modifier.fillMaxWidth()
                .combinedClickable(
                    onLongClick = remember(name) {
                        {
                            // The fixed 2 ignores selectedTab; these rows always report tab 2.
                            longPressedCategory.value = 2 to name
                        }
                    },
                    onClick = remember(name) {
                        {
                            // A new pair replaces any earlier one, so only the latest tapped album
                            // is kept until the caller clears it.
                            drillDown.value = 2 to name
                        }
                    },
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) plus a single ellipsized line keeps long names from pushing the arrow off
            // screen.
            Text(
                name,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null content description leaves the arrow out of accessibility announcements.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A divider follows every row, including the last one.
        HorizontalDivider()
    }
}
