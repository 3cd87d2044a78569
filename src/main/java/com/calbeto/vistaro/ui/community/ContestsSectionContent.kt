/*
 * Draws the contests area of a community screen: a heading, a full-width button for starting a
 * contest, and a hint on how contests are scored. The button creates nothing itself; it passes the
 * community's id to onNewContest, so the caller decides what happens.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.ui.common.HintText
import com.calbeto.vistaro.ui.common.SectionTitle

@Composable
internal fun ContestsSection(
    c: Community,
    onNewContest: (Long) -> Unit,
) {
    SectionTitle("Contests")
    Button(
        onClick = { onNewContest(c.id) },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The icon is decorative, since the text beside it already names the action.
        Icon(Icons.Outlined.EmojiEvents, contentDescription = null)
        Text("New contest", modifier = Modifier.padding(start = 8.dp))
    }
    HintText(
        "A contest for members counts stars. A contest for promoters counts the people they bring.",
    )
}
