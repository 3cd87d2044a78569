/*
 * Wraps one contest as a no-argument callback that passes its id to onOpenContest.
 */
package com.calbeto.vistaro.ui.community

import com.calbeto.vistaro.data.model.Contest

internal class ContestOpenAction(
    private val onOpenContest: (Long) -> Unit,
    private val contest: Contest,
) : () -> Unit {
    override fun invoke() {
        onOpenContest(contest.id)
    }
}
