package com.calbeto.vistaro.ui.offers

/** Offer list tabs, each with the name used in API calls and a display label. */
enum class OfferTab(val apiName: String, val label: String) {
    /**
     * apiName is sent in API calls, so it must stay fixed; only label is for display.
     */
    Running("running", "Running"),
    Upcoming("upcoming", "Coming soon"),
    Official("official", "Official"),
    Mine("mine", "My offers"),
    Ended("ended", "Ended"),
}
