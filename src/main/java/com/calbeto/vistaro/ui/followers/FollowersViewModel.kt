package com.calbeto.vistaro.ui.followers

import com.calbeto.vistaro.data.model.Member
import com.calbeto.vistaro.data.model.SearchUser

/**
 * canFollow is false only for the viewer's own row. Role stays empty.
 */
internal fun SearchUser.toItem(): FollowerItem = FollowerItem(
    id = id,
    name = displayName,
    username = username,
    photoUrl = photoUrl,
    isMe = isMe,
    isFollowing = isFollowing,
    canFollow = !isMe,
    role = "",
)

/**
 * Member rows never show follow state: isFollowing and canFollow are always false.
 */
internal fun Member.toItem(myId: Long): FollowerItem = FollowerItem(
    id = user.id,
    name = user.displayName,
    username = user.username,
    photoUrl = user.photoUrl,
    isMe = user.id == myId,
    isFollowing = false,
    canFollow = false,
    role = role,
)
