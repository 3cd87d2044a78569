package com.calbeto.vistaro.data.model

/** List of blocked accounts. */
data class BlockedList(val items: List<Owner>)
