package com.quatetra.app.navigation

/**
 * Hierarchical priority for the dynamic central FAB cue.
 */
internal enum class CentralDynamicCue {
    /**
     * Keep this declaration order, since ordinal and compareTo follow it.
     */
    None,
    Agenda,
    Repertoire,
    Notifications,
}
