package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.Normalizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The rail appears only at 31 or more items.
 */
const val ALPHA_INDEX_MIN_ITEMS = 30

/**
 * Slim vertical A-Z rail that scrolls the list to the first item whose
 * name is bucketed under the touched letter. If that letter has no items,
 * it scans to the nearest available letter on either side and jumps there
 * instead of doing nothing.
 *
 * Only renders when the caller passes more than [ALPHA_INDEX_MIN_ITEMS] names.
 */
@Composable
fun AlphaIndexBar(
    items: List<String>,
    listState: LazyListState,
    scope: CoroutineScope,
    modifier: Modifier = Modifier,
    ) {
    // Don't render for small lists
    if (items.size <= ALPHA_INDEX_MIN_ITEMS) return

    // Build a map of letter -> first index in the list
    val alphaIndex: Map<Char, Int> = remember(items) {
        buildAlphaIndex(items)
    }

    // Track the height of the rail so we can map touch Y to a letter
    val heightPx = remember { mutableFloatStateOf(0f) }

    Column(
        modifier = modifier
            .width(20.dp)
            .onSizeChanged { size -> heightPx.floatValue = size.height.toFloat() }
            .pointerInput(alphaIndex) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        handleTouch(alphaIndex, scope, heightPx, listState, down.position.y, animate = true)

                        // While dragging, keep jumping (without animation) as the
                        // touch crosses each letter's Y-band.
                        drag(down.id) { change ->
                                handleTouch(alphaIndex, scope, heightPx, listState, change.position.y, animate = false)
                            // Consuming the change stops the drag from also reaching other pointer
                            // handlers.
                            change.consume()
                        }
                    }
                }
    ) {
        ALPHA_INDEX_LETTERS.forEach { letter ->
            val hasLetter: Boolean = alphaIndex.containsKey(letter)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = letter.toString(),
                    style = LETTER_TEXT_STYLE,
                    color = if (hasLetter) MaterialTheme.colorScheme.primary else MaterialTheme
                        .colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                )
            }
        }
    }
}

/** Maps a touch-Y into a row index and scrolls the list, with a nearest-letter fallback. */
private fun handleTouch(
    alphaIndex: Map<Char, Int>,
    scope: CoroutineScope,
    heightPx: MutableFloatState,
    listState: LazyListState,
    yPx: Float,
    animate: Boolean,
    ) {
    val h: Float = heightPx.floatValue
    // Height is 0 until the first layout reports a size. Dividing by it would give an infinite or
    // NaN band, so touches are ignored until then.
    if (h <= 0f) return

    val band: Float = h / ALPHA_INDEX_LETTERS.size
    // Each of the 27 letters gets an equal band. For example, a 540px rail gives 20px bands, so
    // y=45 maps to index 2 ('C'). A drag that leaves the rail can report y below 0 or above the
    // height, so the result is clamped to a valid letter.
    val rawIndex: Int = (yPx / band).toInt().coerceIn(0, ALPHA_INDEX_LETTERS.lastIndex)

    val target = nearestAvailableIndex(alphaIndex, rawIndex) ?: return
    scope.launch {
            if (animate) listState.animateScrollToItem(target) else listState.scrollToItem(target)
    }
}

/** Records, for each bucket letter, the index of the first item that falls under it. */
private fun buildAlphaIndex(items: List<String>): Map<Char, Int> {
    val map = linkedMapOf<Char, Int>()
    items.forEachIndexed { idx, name ->
        val letter = bucketLetterFor(name)
        // Only the first item per letter is kept. That position goes straight to scrollToItem, so
        // items must be in the same order as the list rows.
        if(letter !in map) map[letter] = idx
    }
    return map
}

// Scan from the touched letter outward (left and right) and use the first match
private fun nearestAvailableIndex(alphaIndex: Map<Char, Int>, letterPos: Int): Int? {
    if (alphaIndex.isEmpty()) return  null
    // Walk outward: 0, -1, +1, -2, +2, ...
    val maxRadius = ALPHA_INDEX_LETTERS.size
    // At radius 0 both sides are the touched letter itself. At larger radii the left side is
    // checked first, so ties favour the earlier letter.
    for (radius in 0 until maxRadius) {
        val left: Int = letterPos - radius
        if (left >= 0) {
            ALPHA_INDEX_LETTERS[left].let { letter ->
                alphaIndex[letter]?.let { return it }
            }
        }
        val right = letterPos + radius
        if (right < ALPHA_INDEX_LETTERS.size) {
            ALPHA_INDEX_LETTERS[right].let { letter ->
                alphaIndex[letter]?.let { return it }
            }
        }
    }
    return null
}

/** Strips combining marks and returns the first A-Z char; everything else maps to '#'. */
private fun bucketLetterFor(rawName: String): Char {
    val trimmed: String = rawName.trim()
    if (trimmed.isEmpty()) return '#'

    // NFD -> drop combining marks (e.g. "Á" -> "A", "É" -> "E")
    val decomposed: String = Normalizer.normalize(trimmed, Normalizer.Form.NFD)
    val stripped = buildString {
        decomposed.forEach { c ->
            if(Character.getType(c) != Character.NON_SPACING_MARK.toInt()) append(c)
        }
    }
    // A name made only of combining marks strips to empty, so this falls back to its raw first
    // character.
    val firstChar = stripped.firstOrNull() ?: trimmed[0]
    val upper: Char = firstChar.uppercaseChar()
    // Digits, symbols and non-Latin letters all bucket under '#'.
    return if (upper in 'A'..'Z') upper else '#'
}

private val LETTER_TEXT_STYLE = TextStyle(
    fontSize = 11.sp,
    lineHeight = 11.sp,
)

private val ALPHA_INDEX_LETTERS: List<Char> = ('A'..'Z').toList() + '#'
