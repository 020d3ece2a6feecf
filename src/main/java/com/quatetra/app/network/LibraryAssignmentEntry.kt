/*
 * One choir's assigned flag, with an optional repertoire id.
 */
package com.quatetra.app.network

data class LibraryAssignmentEntry(val choir_id: Int, val assigned: Boolean, val repertoire_id: Int? = null)
