/*
 * Keeps the new-post target (community list, chosen community, its detail, frame list and chosen
 * frame) as Compose snapshot state, and renders pickers that read it. A caller runs load first: it
 * fills communities and frames, then calls choose only for a positive id found in that list.
 * choose is the path that changes the community; it clears frame and detail, then refetches frames
 * and detail. The pickers only read state, except FramePicker, which writes target.frame directly.
 * Frame.toInfo turns each Frame into the FrameInfo that FrameChip draws, filling in the shop name.
 */
package com.calbeto.vistaro.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.data.model.Frame
import com.calbeto.vistaro.data.model.FrameInfo
import com.calbeto.vistaro.ui.common.ChipRow
import com.calbeto.vistaro.ui.common.FrameChip
import com.calbeto.vistaro.ui.common.HintText
import com.calbeto.vistaro.ui.common.SectionTitle
import com.calbeto.vistaro.ui.theme.VistaroCrimson
import com.calbeto.vistaro.ui.theme.vistaroMuted
import java.util.concurrent.CancellationException

/**
 * The community picker, community detail and frame options state for a new post. A plain (non-Composable)
 * holder; [forText] asks the API for text frames only.
 */
class PostTarget(private val forText: Boolean = false) {
    /**
     * Only load and choose write these lists and the community, because the setters are private.
     */
    var communities by mutableStateOf<List<Community>>(emptyList())
        private set
    var community by mutableStateOf<Community?>(null)
        private set
    var frames by mutableStateOf<List<Frame>>(emptyList())
        private set
    /**
     * This setter is public because FramePicker sets it on tap; choose resets it to null.
     */
    var frame by mutableStateOf<Frame?>(null)
    var detail by mutableStateOf<Community?>(null)
        private set

    /**
     * Both frames calls pass this value, so the text-only filter applies in load and in every
     * choose.
     */
    private val kind: String? get() = if (forText) "text" else null

    suspend fun load(preselectId: Long) {
        // Cancellation is rethrown so the coroutine still stops. Any other failure gives an empty
        // list, which hides CommunityChips. The frames call on the next line has no catch, so its
        // failure propagates out of load.
        communities = try { Graph.api.communities("mine", "", 1).items } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
        frames = Graph.api.frames(0L, kind).items
        // With preselectId 7 and communities [3, 5], nothing is selected, and the frames loaded
        // for id 0 stay.
        if (preselectId <= 0L) return
        val c = communities.firstOrNull { it.id == preselectId } ?: return
        choose(c)
    }

    /**
     * Selects [c] and loads its frames and full detail; the chosen frame and detail are cleared first. A null
     * [c] loads the frames for id 0 and no detail.
     */
    suspend fun choose(c: Community?) {
        // Frame and detail are cleared before the network calls. If a call throws, frame and
        // detail stay null and frames keeps its last list.
        community = c
        frame = null
        detail = null
        // Id 0 is used for the null choice, which the chips label "Main feed". This matches the
        // first call in load.
        frames = Graph.api.frames(c?.id ?: 0L, kind).items
        if (c != null) detail = Graph.api.community(c.id).community
    }
}

/** Converts a [Frame] to the renderer's [FrameInfo]; {store} is filled with [shopName], or "your shop" when blank. */
fun Frame.toInfo(shopName: String): FrameInfo {
    // A shop name of "  " becomes "your shop", and " Corner Store " becomes "Corner Store". Every
    // {store} in the text gets this value.
    val s = shopName.trim().ifEmpty { "your shop" }
    return FrameInfo(
        text.replace("{store}", s),
        emoji,
        color,
        color2,
        style,
    )
}

/** Post-to-community chips. Renders nothing when there are no communities. */
@Composable
fun CommunityChips(target: PostTarget, onChoose: (Community?) -> Unit) {
    if (target.communities.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionTitle("Where do you want to post?")
        // The leading null is the main-feed chip. Its label comes from the lambda below.
        ChipRow(
            listOf(null) + target.communities,
            target.community,
            { it?.name ?: "Main feed" },
            onChoose,
        )
    }
}

/** Celebration-frame picker. Renders nothing when there are no frames. */
@Composable
fun FramePicker(target: PostTarget, shopName: String) {
    // Frames is refetched by choose, so this block disappears when the chosen community has no
    // frames.
    if (target.frames.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionTitle("Celebrate with a frame")
        HintText("Pick a frame and a feeling for your purchase. You can skip this.")
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // "No frame" option
            val noFrameSelected = target.frame == null
            // When selected, it has a 3 dp crimson border and a check mark. When not selected, it
            // has a 1 dp light border.
            Box(
                modifier = Modifier
                    .width(110.dp)
                    .height(78.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White, RoundedCornerShape(18.dp))
                    .border(if (noFrameSelected) 3.dp else 1.dp, if (noFrameSelected) VistaroCrimson else Color(0xFFCFC3D6), RoundedCornerShape(18.dp))
                    .clickable { target.frame = null },
                contentAlignment = Alignment.Center,
            ) {
                Text((if (noFrameSelected) "✓ " else "") + "No frame", color = vistaroMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // Selection is matched by id. toInfo runs for each frame on every recomposition.
            target.frames.forEach { f ->
                FrameChip(
                    f.toInfo(shopName),
                    target.frame?.id == f.id,
                    Modifier.clickable { target.frame = f },
                )
            }
        }
    }
}

/** Community chips + celebration-frame picker, as one block. */
@Composable
fun PostTargetSection(target: PostTarget, onChoose: (Community?) -> Unit, shop: String = "") {
    // Community chips sit above the frame picker. Each hides itself when its list is empty, so the
    // column can render empty.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CommunityChips(target, onChoose)
        FramePicker(target, shop)
    }
}
