/*
 * Draws one lazy-list row labelled "All Tracks" for a given artist, with a right-arrow icon at the
 * end and a divider below. A tap writes the pair 1 and artist into the drill-down state. A long
 * press writes the same pair into the long-press state. Both gestures build the same key, and only
 * the state holder that receives it differs.
 */
package com.quatavex.sgmusiclibrary.ui.screens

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
import androidx.compose.ui.unit.dp

class AllTracksItem(
    private val artist: String,
    private val longPressedCategory: MutableState<Pair<Int, String>?>,
    private val drillDown: MutableState<Pair<Int, String>?>,
) {
    @Composable fun LazyItemScope.invoke() {
        // Both lambdas are remembered with artist as the key, so they keep their identity across
        // recompositions and are rebuilt only when the artist changes.
        val onLongClick = remember(artist) {
            { longPressedCategory.value = 1 to artist }
        }
        val onClick = remember(artist) {
            { drillDown.value = 1 to artist }
        }
        // Padding comes after combinedClickable, so the padded area is part of the touch target.
        val modifier = Modifier.fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 14.dp)
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all remaining width, which pushes the icon to the end of
            // the row.
            Text(
                "All Tracks",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        HorizontalDivider()
    }
}
