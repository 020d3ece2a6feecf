@file:JvmName("ForbiddenApiEventKt")

package com.quatetra.app.network

import java.text.Normalizer

// Strips diacritics, lowercases and collapses whitespace so text can be compared loosely.
internal fun String.normalizedForMatching(): String {
    // NFD splits accented letters into a base letter plus a mark, and the marks are then dropped.
    // For example, "membresía" becomes "membresia".
    return Normalizer
        .normalize(this, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .lowercase()
        .replace(Regex("\\s+"), " ")
        .trim()
}
