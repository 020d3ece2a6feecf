/*
 * Optional per-plan maximum counts, each null when not supplied.
 */
package com.quatetra.app.network

data class CapabilityLimits(
    val max_coros: Int? = null,
    val max_repertorios: Int? = null,
    val max_partituras: Int? = null,
    val max_asistentes: Int? = null,
    val max_coristas: Int? = null,
)
