/*
 * No-argument callback that hands its whole post to onReport.
 */
package com.calbeto.vistaro.ui.community

import com.calbeto.vistaro.data.model.Post

class PostsPaneReportPostAction(
    private val onReport: (Post) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        onReport(post)
    }

}
