/*
 * A shared action that does nothing when invoked and returns Unit.
 */
package com.quatetra.app.screens

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
