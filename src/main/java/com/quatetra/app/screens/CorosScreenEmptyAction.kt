/*
 * Provides a single shared action that does nothing and returns Unit when invoked.
 */
package com.quatetra.app.screens

private object CorosScreenEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
