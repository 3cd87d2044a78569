/*
 * Minimal store reference holding only id and name, unlike the fuller Store.
 */
package com.calbeto.vistaro.data.model

data class StoreRef(val id: Long, val name: String)
