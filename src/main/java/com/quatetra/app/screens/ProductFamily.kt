/*
 * Sorts a product's free text into a family by keyword, taking English or Spanish words with or
 * without accents, in any letter case.
 */
package com.quatetra.app.screens

internal enum class ProductFamily {
    Simple,
    Tresillo,
    Quinta,
    Storage,
    Singers,
    Assistants,
    Attendance,
    Agenda,
    Billing,
    Generic;

    companion object {
        fun fromText(value: String): ProductFamily {
            // Strip Spanish accents so keyword matching works on either spelling.
            val text = value.lowercase()
                .replace('á', 'a')
                .replace('é', 'e')
                .replace('í', 'i')
                .replace('ó', 'o')
                .replace('ú', 'u')
            // Checks run top to bottom and the first hit wins, so "Tresillo Premium" is Quinta.
            // "gb" anywhere, even inside another word, gives Storage before the singer check is
            // reached.
            return when {
                text.contains("quinta") || text.contains("elite") || text.contains("premium") -> Quinta
                text.contains("tresillo") -> Tresillo
                text.contains("simple") || text.contains("inicial") -> Simple
                text.contains("storage") || text.contains("almacen") || text.contains("gb") -> Storage
                text.contains("coreuta") || text.contains("corista") || text.contains("singer") -> Singers
                text.contains("asistente") || text.contains("assistant") -> Assistants
                text.contains("qr") || text.contains("attendance") || text.contains("asistencia") -> Attendance
                text.contains("agenda") || text.contains("calendar") || text.contains("evento") -> Agenda
                else -> Generic
            }
        }
    }
}
