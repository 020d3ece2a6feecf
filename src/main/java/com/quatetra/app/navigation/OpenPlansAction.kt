/*
 * Adapts the onOpenPlans callback into a class-based () -> Unit for the Plans entry.
 */
package com.quatetra.app.navigation

/**
 * Calls onOpenPlans directly and passes no destination of its own.
 */
internal class OpenPlansAction(
    private val onOpenPlans: () -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenPlans()
}
