/*
 * Maps free-form role strings and their known aliases onto a small set of canonical codes and
 * turns those codes into display labels. canonicalRoleCode is the shared entry point:
 * isDirectorRole and localizedRoleLabel both go through it, using only the first non-blank
 * candidate. isPlatformAdmin instead scans every candidate on its own alias list.
 */
package com.quatetra.app.ui

import java.util.Locale

/**
 * Canonical codes returned by canonicalRoleCode; an unknown role comes back as its own upper-cased
 * text, so other codes can appear as well.
 */
internal const val ROLE_MEMBER = "MEMBER"
internal const val ROLE_CHORISTER = "CHORISTER"
internal const val ROLE_ASSISTANT = "ASSISTANT"
internal const val ROLE_DIRECTOR = "DIRECTOR"
internal const val ROLE_PLATFORM_ADMIN = "PLATFORM_ADMIN"

/**
 * Returns the code for the first candidate that is not null or blank, ignoring case and
 * surrounding spaces; later candidates are never consulted. Example: (null, " Corista ") gives
 * CHORISTER, ("viewer") gives VIEWER.
 */
internal fun canonicalRoleCode(vararg candidates: String?): String {
    for (candidate in candidates) {
        val clean = candidate?.trim().orEmpty()
        if (clean.isBlank()) continue
        return when (clean.lowercase(Locale.ROOT)) {
            "chorister", "coreuta", "corista", "chorista" -> ROLE_CHORISTER
            "assistant", "asistente" -> ROLE_ASSISTANT
            "director", "conductor" -> ROLE_DIRECTOR
            "super_admin", "super_user", "superuser", "superadmin", "god", "admin" -> ROLE_PLATFORM_ADMIN
            "member", "miembro", "user", "participant" -> ROLE_MEMBER
            else -> clean.uppercase(Locale.ROOT)
        }
    }
    // No usable candidate, including an empty argument list, defaults to the member role.
    return ROLE_MEMBER
}

internal fun isDirectorRole(vararg candidates: String?): Boolean =
    canonicalRoleCode(*candidates) == ROLE_DIRECTOR

/**
 * Unlike canonicalRoleCode, a non-admin candidate does not end the search, so ("member", "admin")
 * returns true.
 */
internal fun isPlatformAdmin(vararg candidates: String?): Boolean {
    for (candidate in candidates) {
        val clean = candidate?.trim().orEmpty()
        if (clean.isBlank()) continue
        // Any candidate naming an admin role is enough; others are skipped.
        when (clean.lowercase(Locale.ROOT)) {
            "super_admin", "super_user", "superuser", "superadmin", "god", "admin", "platform_admin" -> return true
        }
    }
    return false
}

internal fun localizedRoleLabel(
    vararg candidates: String?,
    locale: Locale = Locale.getDefault(),
): String {
    val code = canonicalRoleCode(*candidates)
    // Only the language part of the locale is compared, and every language other than en, pt, it
    // or de gets Spanish labels. Unknown codes become spaced, sentence-cased text, for example
    // VOICE_LEAD becomes Voice lead.
    return when (locale.language.lowercase(Locale.ROOT)) {
        "en" -> when (code) {
            ROLE_MEMBER -> "Member"
            ROLE_CHORISTER -> "Chorister"
            ROLE_ASSISTANT -> "Assistant"
            ROLE_DIRECTOR -> "Director"
            ROLE_PLATFORM_ADMIN -> "Administrator"
            else -> code.replace('_', ' ').lowercase(Locale.ROOT).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        }
        "pt" -> when (code) {
            ROLE_MEMBER -> "Membro"
            ROLE_CHORISTER -> "Corista"
            ROLE_ASSISTANT -> "Assistente"
            ROLE_DIRECTOR -> "Diretor"
            ROLE_PLATFORM_ADMIN -> "Administrador"
            else -> code.replace('_', ' ').lowercase(Locale.ROOT).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        }
        "it" -> when (code) {
            ROLE_MEMBER -> "Membro"
            ROLE_CHORISTER -> "Corista"
            ROLE_ASSISTANT -> "Assistente"
            ROLE_DIRECTOR -> "Direttore"
            ROLE_PLATFORM_ADMIN -> "Amministratore"
            else -> code.replace('_', ' ').lowercase(Locale.ROOT).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        }
        "de" -> when (code) {
            ROLE_MEMBER -> "Mitglied"
            ROLE_CHORISTER -> "Chorsanger"
            ROLE_ASSISTANT -> "Assistent"
            ROLE_DIRECTOR -> "Dirigent"
            ROLE_PLATFORM_ADMIN -> "Administrator"
            else -> code.replace('_', ' ').lowercase(Locale.ROOT).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        }
        else -> when (code) {
            ROLE_MEMBER -> "Miembro"
            ROLE_CHORISTER -> "Corista"
            ROLE_ASSISTANT -> "Asistente"
            ROLE_DIRECTOR -> "Director"
            ROLE_PLATFORM_ADMIN -> "Administrador"
            else -> code.replace('_', ' ').lowercase(Locale.ROOT).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        }
    }
}
