package com.calbeto.vistaro.ui.offers

/** Renders a Double without a trailing ".0" for whole numbers: 10.0 → "10", 9.5 → "9.5". */
private fun plainNumber(d: Double?): String {
    // A null value renders as an empty string.
    if (d == null) return ""
    // NaN and infinities fail the whole-number test and keep their toString form.
    return if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()
}
