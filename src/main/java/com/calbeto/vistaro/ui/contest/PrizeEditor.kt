package com.calbeto.vistaro.ui.contest

import androidx.compose.runtime.mutableStateListOf
import com.calbeto.vistaro.data.model.PrizeInput

/**
 * A small table the member fills in.
 * One row = one reward. "Place" is worked out from how many places the
 * rows above already cover.
 */
class PrizeEditor {
    /**
     * Starts with one empty row, and remove never drops the last one, so a table always has at
     * least one row.
     */
    val lines = mutableStateListOf(PrizeDraft())

    fun add() {
        if (lines.size < NewContestViewModel.MAX_PRIZE_LINES) lines.add(PrizeDraft())
    }

    fun remove(index: Int) {
        if (lines.size > 1 && index in lines.indices) lines.removeAt(index)
    }

    /** It starts at 1st, and every row continues from where the one above stopped. */
    fun placeLabel(index: Int): String {
        var first = 1
        for (k in 0 until index) {
            // Rows without a prize are skipped, and blank or unreadable counts become 1 and are
            // kept within 1 to 50, the same as in inputs(), so labels match what is saved. With
            // places "3" then "2", the rows read "1st to 3rd" and "4th to 5th".
            if (lines[k].prize.isBlank()) continue
            first += (lines[k].places.toIntOrNull() ?: 1).coerceIn(1, 50)
        }
        val count = (lines[index].places.toIntOrNull() ?: 1).coerceIn(1, 50)
        return if (count == 1) ordinalWord(first)
        else "${ordinalWord(first)} to ${ordinalWord(first + count - 1)}"
    }

    /** Blank rows are ignored, so a stray empty line never blocks a save. */
    fun inputs(): List<PrizeInput> = lines
        .filter { it.prize.isNotBlank() }
        .map {
            // A blank or unreadable minimum score is saved as 0.
            PrizeInput(
                prize = it.prize.trim(),
                minScore = it.minScore.toIntOrNull() ?: 0,
                (it.places.toIntOrNull() ?: 1).coerceIn(1, 50),
            )
        }

    /**
     * Names the exact problem to show, or null if the table is fine.
     * [what] names this prize table in the messages ("giving stars");
     * [first] is returned when no prize is written at all.
     */
    fun problem(what: String, first: String): String? {
        val rows = inputs()
        // Blank rows are already filtered out, so a table with nothing written returns [first].
        if (rows.isEmpty()) return first
        if (rows.any { it.prize.length < 2 }) {
            return "Each prize for $what needs a name of at least 2 letters."
        }
        // A lower place may not need a higher minimum score than a better one.
        for (i in 1 until rows.size) {
            // Only written rows are compared, top to bottom. Equal minimums are allowed.
            if (rows[i].minScore > rows[i - 1].minScore) {
                return "For $what: a lower place cannot need more than a better place. The 1st prize needs the most."
            }
        }
        return null
    }
}
