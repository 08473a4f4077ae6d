/*
 * Shows a heart for favourite state: filled in the theme's primary colour when true, otherwise
 * outlined in the muted onSurfaceVariant colour.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun RemoteTrackActionsSheetFavouriteIcon(isFavourite: Boolean) {
    val icon = if (isFavourite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
    val tint = if (isFavourite) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    // With a null content description, screen readers get no label from this icon.
    Icon(icon, null, tint = tint)
}
