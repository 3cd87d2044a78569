/*
 * Member list filters, each pairing a request name with a display label.
 */
package com.calbeto.vistaro.ui.community

enum class MemberFilter(val apiName: String, val label: String) {
    Active("active", "Members"),
    Pending("pending", "Join requests"),
    Banned("banned", "Banned"),
}
