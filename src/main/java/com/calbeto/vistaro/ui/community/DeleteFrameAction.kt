/*
 * Packages deleting one frame as a no-argument callback for click handlers.
 */
package com.calbeto.vistaro.ui.community

import com.calbeto.vistaro.data.model.Frame

internal class DeleteFrameAction(
    private val vm: CommunityManageViewModel,
    private val f: Frame,
) : () -> Unit {
    override fun invoke() {
        vm.deleteFrame(f)
    }
}
