/*
 * Turns a product state string sent by the server into one of a fixed set of plan product states,
 * and sends every value it does not recognise to a single fallback state.
 */
package com.quatetra.app.screens

enum class AndroidPlanProductState {
    CURRENT,
    RECOMMENDED,
    UPGRADE,
    ADDON,
    INCLUDED,
    UNAVAILABLE,
    DOWNGRADE_NOT_AVAILABLE_IN_APP,
    CONTACT_SUPPORT;

    companion object {
        /**
         * Trims and lowercases the value first, so " Upgrade " maps to UPGRADE. Null, blank or
         * unlisted text, including "unavailable" itself, reaches the else branch and becomes
         * UNAVAILABLE.
         */
        fun fromApi(value: String?): AndroidPlanProductState =
            when (value?.trim()?.lowercase()) {
                "current" -> CURRENT
                "recommended" -> RECOMMENDED
                "upgrade" -> UPGRADE
                "addon" -> ADDON
                "included" -> INCLUDED
                "downgrade_not_available_in_app" -> DOWNGRADE_NOT_AVAILABLE_IN_APP
                "contact_support" -> CONTACT_SUPPORT
                else -> UNAVAILABLE
            }
    }
}
