/*
 * Menu entry holding an optional id and label, both null by default.
 */
package com.quatetra.app.network

data class WorkspaceMenuItem(val id: String? = null, val label: String? = null)
