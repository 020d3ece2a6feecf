/*
 * A do-nothing () -> Unit singleton, visible only inside this file.
 */
package com.quatetra.app.screens

private object EmptyAction2 : () -> Unit {
    override fun invoke() {}
}
