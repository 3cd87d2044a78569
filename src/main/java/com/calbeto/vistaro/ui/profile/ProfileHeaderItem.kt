/*
 * Builds the profile header grid item from view-model state and wires each header action to a
 * view-model method, a caller callback or a dialog flag. Follow, block and logout go straight to
 * the view model, while delete and report only set their flag to true and nothing here resets it.
 */
package com.calbeto.vistaro.ui.profile

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calbeto.vistaro.data.model.PublicUser

internal class ProfileHeaderItem(
    private val user: PublicUser,
    private val vm: ProfileViewModel,
    private val onBack: () -> Unit,
    private val onEdit: () -> Unit,
    private val onOpenPromoter: () -> Unit,
    private val onOpenBusiness: () -> Unit,
    private val onNewCommunity: () -> Unit,
    private val deleteDialog: MutableState<Boolean>,
    private val reportDialog: MutableState<Boolean>,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        // This is null when vm.slots is null. Since unlimited is checked against true, a null or
        // false value falls to the count text, so used 3 and max 10 gives "3 of 10 posts used".
        val slotStatusText = vm.slots?.let { slots ->
            if (slots.unlimited == true) "Unlimited posts (you own a community)"
            else "${slots.used} of ${slots.max} posts used"
        }
        // Both business callbacks get the same onOpenBusiness lambda, and promoter status is null
        // if either promoter level is null.
        ProfileHeader(user, slotStatusText, vm.businessStatus, vm.promoter?.promoter?.status,
            onBack = onBack,
            onFollowToggle = vm::toggleFollow,
            onEditProfile = onEdit,
            onLogout = vm::logout,
            onDeleteAccount = { deleteDialog.value = true },
            onOpenPromoter = onOpenPromoter,
            onOpenBusinessDashboard = onOpenBusiness,
            onOpenBusiness = onOpenBusiness,
            onNewCommunity = onNewCommunity,
            onBlockToggle = vm::toggleBlock,
            onReport = { reportDialog.value = true })
    }
}
