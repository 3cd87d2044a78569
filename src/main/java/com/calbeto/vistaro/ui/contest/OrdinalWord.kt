package com.calbeto.vistaro.ui.contest

/** "1st", "2nd", "3rd", "4th", "11th" … "21st", "22nd" — proper English. */
fun ordinalWord(n: Int): String {
    val tail = n % 100
    // 11 to 13 break the last-digit rule: 111 gives "111th", not "111st".
    if (tail in 11..13) return "${n}th"
    return when (n % 10) {
        1 -> "${n}st"
        2 -> "${n}nd"
        3 -> "${n}rd"
        else -> "${n}th"
    }
}
