/*
 * Formats a capability item as its code and label, separated by a space.
 */
package com.quatetra.app.screens

internal val capabilityText: (PlanCapabilityItem) -> CharSequence = { "${it.code} ${it.label}" }
