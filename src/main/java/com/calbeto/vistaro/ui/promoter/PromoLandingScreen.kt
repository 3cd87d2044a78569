/*
 * Shows one promotion, looked up by its id, and routes the user to the community or contest it
 * promotes. The view model is loaded once per promotion id, and the screen then branches on what
 * it holds. If it holds a promotion, that promotion is shown. Otherwise a spinner shows while
 * loading, and a retryable error shows when loading is done. Messages from the view model appear
 * as snackbars and are then cleared. Joining a community goes through the view model, while every
 * other action is passed up through the navigation callbacks.
 */
package com.calbeto.vistaro.ui.promoter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calbeto.vistaro.ui.common.LoadingBox
import com.calbeto.vistaro.ui.common.MessageBox
import com.calbeto.vistaro.ui.common.VistaroHeader
import com.calbeto.vistaro.ui.common.HintText
import com.calbeto.vistaro.ui.common.StatusPill
import com.calbeto.vistaro.ui.community.CommunityCard
import com.calbeto.vistaro.ui.contest.ContestCard
import com.calbeto.vistaro.ui.theme.vistaroTeal

// Landing page for a single promotion: shows the promoted community or contest with the matching action.
@Composable
fun PromoLandingScreen(
  promotionId: Long,
  onBack: () -> Unit,
  onOpenCommunity: (Long) -> Unit,
  onOpenContest: (contestId: Long, promoId: Long) -> Unit,
  vm: PromoLandingViewModel = viewModel(),
) {
  val snack = remember { SnackbarHostState() }
  // Keyed on promotionId, so the load runs again only when the id changes, not on every
  // recomposition.
  LaunchedEffect(promotionId) { vm.load(promotionId) }
  // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
  // message cleared. Clearing it means a later message with the same text changes the key again
  // and is shown.
  LaunchedEffect(vm.message) {
    vm.message?.let {
      snack.showSnackbar(it)
      vm.clearMessage()
    }
  }

  Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize()) {
      VistaroHeader("Promotion", onBack = onBack)

      // Copied into a local so the null check smart-casts promo for the rest of the block.
      val promo = vm.promotion
      if (promo != null) {
        // Everything below the header scrolls together.
        Column(
          Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
          ) {
            StatusPill("Promoted", vistaroTeal)
            Text(promo.promotion.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
            // A null message and a blank one are treated the same, and neither adds a text line.
            if ((promo.promotion.message ?: "").isNotBlank()) {
              Text(promo.promotion.message ?: "")
            }
          }

          // The community is checked first, so if a promotion carries both a community and a
          // contest, only the community is shown.
          val community = promo.community
          val contest = promo.contest
          if (community != null) {
            CommunityCard(community, onClick = { onOpenCommunity(community.id) })
            Column(
              Modifier.padding(horizontal = 16.dp),
              verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
              // Any myStatus other than these three strings, null included, falls through to the
              // join button. That button is disabled while the view model is busy, and it reads
              // "Ask to join" only when joinMode is exactly "request".
              when (community.myStatus) {
                "active" ->
                  Button(
                    onClick = { onOpenCommunity(community.id) },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                  ) { Text("You are in this community") }
                "pending" ->
                  HintText("Your request to join was sent. The community admin will answer it.")
                "banned" ->
                  Text("You cannot join this community.", color = MaterialTheme.colorScheme.error)
                else ->
                  Button(
                    onClick = { vm.joinCommunity(onOpenCommunity) },
                    enabled = !vm.busy,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                  ) { Text(if (community.joinMode == "request") "Ask to join" else "Join") }
              }
              // Shown under every status, including "banned", so the community can always be
              // opened.
              OutlinedButton(
                onClick = { onOpenCommunity(community.id) },
                modifier = Modifier.fillMaxWidth(),
              ) { Text("See the community and chat") }
            }
          } else if (contest != null) {
            // Both the card and the button pass the promotion id along with the contest id.
            ContestCard(contest, onClick = { onOpenContest(contest.id, promo.promotion.id) })
            Column(Modifier.padding(horizontal = 16.dp)) {
              Button(
                onClick = { onOpenContest(contest.id, promo.promotion.id) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
              ) { Text(if (contest.joined) "Open contest" else "See the contest and take part") }
            }
          } else {
            // The promotion itself loaded but points to neither a community nor a contest.
            Text("This promotion is no longer available.", Modifier.padding(16.dp))
          }
        }
      } else if (vm.loading) {
        // The spinner appears only while no promotion is held. A reload after a promotion has
        // loaded keeps the old content on screen.
        LoadingBox()
      } else {
        // Retry calls load directly, because the keyed effect above would not run again for an
        // unchanged id.
        MessageBox("This promotion is not available.", "Try again") { vm.load(promotionId) }
      }
    }
    // Placed in the outer Box so it overlays the bottom of the column instead of taking space in
    // it.
    SnackbarHost(snack, modifier = Modifier.align(Alignment.BottomCenter))
  }
}
