package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.calbeto.vistaro.ui.common.ChipRow

// List item with the category chips.
class CommunityManageCategoryItem(private val vm: CommunityManageViewModel) {
    /**
     * selected is null when vm.category matches no key, so no chip shows as selected. Tapping a
     * chip stores only its key.
     */
    @Composable
    fun LazyItemScope.Item() {
                    // chips render the label only, not the raw key
                    ChipRow(
                        items = vm.categories,
                        selected = vm.categories.firstOrNull { it.key == vm.category },
                        label = { it.label },
                        onSelect = { vm.category = it.key },
                    )
    }
}
