package com.calbeto.vistaro.ui.contest

/** The four contest list tabs: the server-side name and the display label. */
enum class ContestTab(val apiName: String, val label: String) {
    /**
     * apiName is sent to the server; label is only displayed.
     */
    Running("running", "Running"),
    Upcoming("upcoming", "Coming soon"),
    Mine("mine", "I joined"),
    Ended("ended", "Ended"),
}
