/*
 * Discards any string it receives, filling a (String) -> Unit slot with a no-op.
 */
package com.quatetra.app.screens

private object IgnoreText : (String) -> Unit {
    override fun invoke(text: String) = Unit
}
