/*
 * Returns a Box-scoped overlay that centres a 96 sp star over its parent. It reads burstScale only
 * inside graphicsLayer, so a change to the state updates the layer's scale and alpha.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.sp

/** The star overlay over the photo, scaled and faded by [burstScale]. */
internal fun postCardBurstStar(burstScale: State<Float>): @Composable BoxScope.() -> Unit = {
    Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
        Text(
            "⭐",
            fontSize = 96.sp,
            modifier = Modifier.graphicsLayer {
                scaleX = burstScale.value
                scaleY = burstScale.value
                // Scale is not clamped, but alpha is kept in 0..1, so 1.3 draws the star at full
                // opacity and 1.3x size, while a negative value hides it.
                alpha = burstScale.value.coerceIn(0f, 1f)
            },
        )
    }
}
