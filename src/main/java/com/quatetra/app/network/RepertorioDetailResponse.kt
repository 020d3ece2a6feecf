package com.quatetra.app.network

/**
 * Read the payload through item(), since any single one of the three slots may be null.
 */
data class RepertorioDetailResponse(
    val success: Boolean? = null,
    val status: String? = null,
    val data: RepertoireItem? = null,
    val item: RepertoireItem? = null,
    val score: RepertoireItem? = null,
    val message: String? = null
) {
    // The payload may arrive under "data", "item" or "score"; the first present one wins.
    fun item(): RepertoireItem? = data ?: item ?: score
}
