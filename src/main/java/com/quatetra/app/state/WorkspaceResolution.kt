package com.quatetra.app.state

import com.quatetra.app.network.Choir

/**
 * errorMessage defaults to null; choirsCount is stored apart from resolvedChoirs.size.
 */
internal data class WorkspaceResolution(
    val gate: AppGate,
    val resolvedChoirs: List<Choir>,
    val choirsCount: Int,
    val activeChoirId: Int,
    val activeChoir: Choir?,
    val reason: String,
    val errorMessage: String? = null
)
