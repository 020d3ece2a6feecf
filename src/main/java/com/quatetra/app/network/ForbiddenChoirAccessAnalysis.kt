/*
 * Holds a 403 verdict and the reason code of the check that decided it.
 */
package com.quatetra.app.network

data class ForbiddenChoirAccessAnalysis(
    val isChoirRelated: Boolean,
    val reason: String,
)
