/*
 * Optional score id, PDF URL and open target, all null by default.
 */
package com.quatetra.app.network

data class RepertoireViewerPayload(
    val score_id: Int? = null,
    val pdf_url: String? = null,
    val open_target: String? = null
)
