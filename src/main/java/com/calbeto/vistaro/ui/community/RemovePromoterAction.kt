/*
 * Packages removing one promoter, found by that promoter's user id, as a no-argument callback.
 */
package com.calbeto.vistaro.ui.community

import com.calbeto.vistaro.data.model.CommunityPromoter

internal class RemovePromoterAction(
    private val vm: CommunityManageViewModel,
    private val p: CommunityPromoter,
) : () -> Unit {
    override fun invoke() {
        vm.removePromoter(p.user.id)
    }
}
