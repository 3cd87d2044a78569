/*
 * Shows a "People" heading above a chip row in a lazy list item. The row offers every MemberFilter
 * entry, marks vm.filter as selected and passes taps to vm.selectFilter.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.ui.common.ChipRow
import com.calbeto.vistaro.ui.common.SectionTitle

internal class MembersSection(
    private val vm: CommunityManageViewModel,
    private val community: Community,
) {
    @Composable
    fun LazyItemScope.invoke() {
        SectionTitle("People")
        ChipRow(
            items = MemberFilter.entries,
            selected = vm.filter,
            label = {
                if (it == MemberFilter.Pending && (community.pendingRequests ?: 0) > 0) {
                    "${it.label} (${community.pendingRequests})"
                } else {
                    it.label
                }
            },
            onSelect = { vm.selectFilter(it) },
        )
    }
}
