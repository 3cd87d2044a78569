/*
 * Keeps the create-contest form as Compose state so it survives rotation, with one PrizeEditor
 * table for collecting prizes and one for giving prizes. submit checks the form in a fixed order:
 * title, then dates, then at least one way to win, then each active prize table. It stops at the
 * first problem and puts its message in error. Only when every check passes does it launch a
 * coroutine that posts a ContestCreateRequest, bumps Graph.feedVersion and hands the new contest
 * id to onDone.
 */
package com.calbeto.vistaro.ui.contest

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.ContestCreateRequest
import com.calbeto.vistaro.util.Dates
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.launch

/** Holds the create-contest form so it survives rotation, and saves the contest. */
class NewContestViewModel : ViewModel() {

    var title by mutableStateOf("")
    var description by mutableStateOf("")
    var rules by mutableStateOf("")

    val collectPrizes = PrizeEditor()
    val givePrizes = PrizeEditor()

    /** Whether members can win by collecting stars. */
    var collectOn by mutableStateOf(true)
    /** Whether members can win by giving stars. */
    var giveOn by mutableStateOf(false)

    /** Who can enter — whole community, or the promoter club only. */
    var forPromoters by mutableStateOf(false)
    /** Count only new posts instead of all posts (members only). */
    var newPostsOnly by mutableStateOf(false)
    var metric by mutableStateOf("total") // used only for promoter contests; members are ranked by "stars"

    var startMillis by mutableStateOf(Dates.todayUtcMidnight())
    var endMillis by mutableStateOf(Dates.todayUtcMidnight() + 604_800_000L) // one week later

    var saving by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun submit(communityId: Long, onDone: (Long) -> Unit) {
        // Calls made while an earlier save is still running are ignored.
        if (saving) return
        val t = title.trim()
        when {
            // The length is measured after trimming, so "  ab " counts as 2 and fails.
            t.length < 3 -> {
                error = "Please give the contest a title (at least 3 characters)."
                return
            }
            // Equal dates pass, which allows a contest that starts and ends on the same day.
            endMillis < startMillis -> {
                error = "The end date must be on or after the start date."
                return
            }
        }
        // Promoter contests always rank by collecting; giving is a members-only option.
        val collect = forPromoters || collectOn
        // For promoter contests collect is forced on and give forced off, whatever the toggles
        // say.
        val give = !forPromoters && giveOn
        if (!collect && !give) {
            error = "Please choose at least one way to win: collecting stars or giving stars."
            return
        }
        if (collect) {
            // The label inside the prize-table messages depends on the contest type.
            val problem = collectPrizes.problem(
                if (forPromoters) "this contest" else "collecting stars",
                "Please write the 1st prize.",
            )
            if (problem != null) {
                error = problem
                return
            }
        }
        if (give) {
            val problem = givePrizes.problem("giving stars", "Please write the 1st prize for giving stars.")
            if (problem != null) {
                error = problem
                return
            }
        }
        // Clears any earlier message before the request starts.
        error = null
        viewModelScope.launch {
            saving = true
            try {
                // Prize lists are sent only for the enabled ways to win, and giving prizes become
                // null rather than an empty list when giving is off. "new_posts" applies only to
                // member contests.
                val req = ContestCreateRequest(
                    title.trim(),
                    description.trim(),
                    rules.trim(),
                    if (collect) collectPrizes.inputs() else emptyList(),
                    if (forPromoters) "promoters" else "members",
                    if (forPromoters) metric else "stars",
                    if (newPostsOnly && !forPromoters) "new_posts" else "all_posts",
                    Dates.toApi(startMillis),
                    Dates.toApi(endMillis),
                    false,
                    collect,
                    give,
                    if (give) givePrizes.inputs() else null,
                )
                val envelope = Graph.api.createCommunityContest(communityId, req)
                Graph.feedVersion.value++ // bump the feed version
                onDone(envelope.contest.id)
            } catch (e: Exception) {
                // On failure the form fields stay filled so the member can retry, and the finally
                // block resets saving in both outcomes.
                error = e.userMessage()
            } finally {
                saving = false
            }
        }
    }

    companion object {
        /**
         * add() uses this limit, so each prize table holds at most ten rows.
         */
        const val MAX_PRIZE_LINES = 10
    }
}
