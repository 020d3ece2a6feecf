/*
 * A shared object that accepts a nullable Int, including null, and does nothing with it.
 */
package com.quatetra.app.navigation

internal object TabletShellNoOpNullableIntHandler : (Int?) -> Unit {
    override fun invoke(p1: Int?) {}
}
