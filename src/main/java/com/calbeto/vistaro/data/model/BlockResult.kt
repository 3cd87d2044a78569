package com.calbeto.vistaro.data.model

/** One block/unblock action's answer. */
data class BlockResult(
    val blocked: Boolean,
)
