/*
 * The list tabs; apiName selects which list the communities request returns.
 */
package com.calbeto.vistaro.ui.community

enum class CommunityTab(val apiName: String, val label: String) {
    Discover("discover", "Discover"),
    Joined("mine", "Joined"),
    Managed("managed", "I manage"),
}
