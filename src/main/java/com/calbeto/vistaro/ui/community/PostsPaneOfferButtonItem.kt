/*
 * Lazy list item rendering a rounded, full-width outlined button for starting a new offer in this
 * community. Clicking it calls onNewOffer with the community's id. The button's row holds an add
 * icon, a small gap and a localized text label.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calbeto.vistaro.R
import com.calbeto.vistaro.data.model.Community

class PostsPaneOfferButtonItem(
    private val onNewOffer: (Long) -> Unit,
    private val community: Community,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The click lambda is keyed on both onNewOffer and community, so a new callback or a
        // different community rebuilds it; otherwise the same lambda is reused across
        // recompositions.
        OutlinedButton(
            onClick = remember(onNewOffer, community) { { onNewOffer(community.id) } },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 2.dp),
            shape = RoundedCornerShape(28.dp),
        ) {
            // Decorative icon, so contentDescription is null and accessibility services skip it,
            // leaving the text to describe the button.
            Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            // The label comes from string resources, so it follows the app's locale.
            Text(stringResource(R.string.offer_btn_create_in_shop_store))
        }
    }

}
