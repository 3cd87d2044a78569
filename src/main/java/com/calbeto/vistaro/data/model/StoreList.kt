/*
 * Wrapper whose items key holds the list of Store objects.
 */
package com.calbeto.vistaro.data.model

data class StoreList(val items: List<Store>)
