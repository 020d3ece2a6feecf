/*
 * Invokes the finish callback if one was given, otherwise nothing.
 */
package com.quatetra.app.screens

internal class FaderValueFinishedAlt(
    private val onValueChangeFinished: (() -> Unit)?,
) : Function0<Unit> {
    override fun invoke() {
        onValueChangeFinished?.invoke()
    }
}
