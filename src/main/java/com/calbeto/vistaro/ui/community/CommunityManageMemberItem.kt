/*
 * Builds one lazy-list row by index, handing MemberRow the member at that index, the view model,
 * an owner flag and the profile callback.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.data.model.Member

class CommunityManageMemberItem(
    private val items: List<Member>,
    private val vm: CommunityManageViewModel,
    private val community: Community,
    private val onOpenProfile: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A null isOwner counts as not owner.
        MemberRow(items[index], vm, community.isOwner == true, onOpenProfile)
    }
}
