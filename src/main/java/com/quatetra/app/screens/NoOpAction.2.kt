package com.quatetra.app.screens

/**
 * Shared do-nothing callback; a Kotlin object, so one instance serves every use.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
