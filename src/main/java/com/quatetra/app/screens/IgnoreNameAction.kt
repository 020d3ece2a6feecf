/*
 * Name callback that ignores every value it receives and returns Unit.
 */
package com.quatetra.app.screens

internal object IgnoreNameAction : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
