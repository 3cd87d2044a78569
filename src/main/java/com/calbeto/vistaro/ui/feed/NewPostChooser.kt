/*
 * Shows a modal dialog offering two kinds of post, each as a tappable card row, and forwards a tap
 * to the matching caller callback. Back press, an outside tap and the Cancel button all go to
 * onDismiss. ChooserRow draws each card as a gradient icon bubble beside a title and subtitle, and
 * the two rows differ only in icon, text and gradient.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calbeto.vistaro.ui.common.IconBubble
import com.calbeto.vistaro.ui.theme.VistaroSoft
import com.calbeto.vistaro.ui.theme.brandGradient
import com.calbeto.vistaro.ui.theme.tealGradient
import com.calbeto.vistaro.ui.theme.vistaroInk
import com.calbeto.vistaro.ui.theme.vistaroMuted

/**
 * Let the author pick what kind of post to create.
 */
@Composable
fun NewPostChooser(
    onDismiss: () -> Unit,
    onPickPhoto: () -> Unit,
    onPickText: () -> Unit,
) {
    // Picking a row calls only onPickPhoto or onPickText, never onDismiss, so the caller must close the
    // dialog itself after a choice.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = {},
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The confirm button and title are empty, so these two rows are the only way to
                // choose; the photo option is listed first, with the brand gradient.
                ChooserRow(
                    icon = Icons.Filled.AddAPhoto,
                    title = "Share a purchase photo",
                    subtitle = "Add a celebration frame and your feedback",
                    brush = brandGradient,
                    onClick = onPickPhoto,
                )
                // The teal gradient on this row's icon bubble sets it apart from the photo row.
                ChooserRow(
                    icon = Icons.Filled.Edit,
                    title = "Write something",
                    subtitle = "Your thoughts about a shop or a product",
                    brush = tealGradient,
                    onClick = onPickText,
                )
            }
        },
    )
}

@Composable
private fun ChooserRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    brush: Brush,
    onClick: () -> Unit,
) {
    // One shape object is shared by clip and background so the card's fill and its touch ripple
    // keep the same 20dp corners.
    val shape = RoundedCornerShape(20.dp)
    // Modifier order matters here: clip comes before clickable, so the ripple stays inside the
    // rounded corners, and padding comes after clickable, so the 12dp inner margin still responds
    // to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            // Light tinted card background
            .background(VistaroSoft, shape)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 48dp bubble takes the gradient brush passed in for this row.
        IconBubble(icon = icon, size = 48.dp, brush = brush)
        Spacer(Modifier.width(12.dp))
        // Title and subtitle stack in a column to the right of the icon.
        Column {
            Text(title, fontWeight = FontWeight.ExtraBold, color = vistaroInk, fontSize = 15.sp)
            Text(subtitle, color = vistaroMuted, fontSize = 12.sp)
        }
    }
}
