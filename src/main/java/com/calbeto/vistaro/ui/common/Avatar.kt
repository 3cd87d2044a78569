package com.calbeto.vistaro.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calbeto.vistaro.ui.theme.BrandGradient
import com.calbeto.vistaro.ui.theme.StoryRingBrush

/**
 * Round photo of a person or community. Without a photo the first letter of [name] shows on the
 * brand gradient. [url] is another name for [photoUrl].
 */
@Composable
fun Avatar(
    photoUrl: String? = null,
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
    url: String? = photoUrl,
) {
    Box(
        modifier.size(size).clip(CircleShape).background(BrandGradient, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            name.trim().take(1).uppercase(),
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
            fontSize = (size.value * 0.4f).sp
        )
        if (!url.isNullOrBlank()) {
            AsyncImage(
                model = url,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/** [Avatar] inside the story ring ([StoryRingBrush]) with a thin white gap. */
@Composable
fun RingAvatar(photoUrl: String?, name: String, size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier.size(size).background(StoryRingBrush, CircleShape).padding(size * 0.04f),
        contentAlignment = Alignment.Center
    ) {
        Box(Modifier.fillMaxSize().background(Color.White, CircleShape).padding(size * 0.03f)) {
            Avatar(photoUrl, name, size * 0.86f)
        }
    }
}
