package com.calbeto.vistaro.ui.contest

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One row the member can see and type. Strings, because the user is halfway through typing. */
class PrizeDraft(prize: String = "", minScore: String = "", places: String = "1") {
    /**
     * Kept as raw text so a half-typed or blank number is not lost. PrizeEditor parses it when
     * labelling and saving.
     */
    var prize: String by mutableStateOf(prize)
    var minScore: String by mutableStateOf(minScore)
    var places: String by mutableStateOf(places)
}
