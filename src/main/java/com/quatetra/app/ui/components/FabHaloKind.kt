/*
 * Defines a module-internal enum of three halo kinds; declaration order fixes their ordinals.
 */
package com.quatetra.app.ui.components

internal enum class FabHaloKind {
    None,
    SoftAccent,
    Highlighted,
}
