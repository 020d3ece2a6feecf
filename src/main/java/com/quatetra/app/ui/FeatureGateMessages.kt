/*
 * Builds the Spanish message shown when the current plan does not include a feature.
 */
package com.quatetra.app.ui

internal fun premiumFeatureBlockedMessage(
    userRole: String,
    choirRole: String? = null,
    choirRoleLabel: String? = null,
    featureLabel: String,
): String {
    val safeRole = choirRoleLabel?.trim().orEmpty().ifBlank {
        localizedRoleLabel(choirRole ?: userRole)
    }
    // Only the first non-blank candidate counts, so any non-blank userRole alone decides whether
    // the director wording is used.
    return if (isDirectorRole(userRole, choirRole, choirRoleLabel)) {
        "Tu plan actual no incluye $featureLabel. Puedes gestionarlo desde Suscripción."
    } else {
        "El plan actual de $safeRole no incluye $featureLabel."
    }
}
