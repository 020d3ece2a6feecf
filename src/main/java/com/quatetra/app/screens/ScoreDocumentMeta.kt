package com.quatetra.app.screens

/**
 * mixMeta defaults to null, so entries can be built without mix data.
 */
internal data class ScoreDocumentMeta(
    val title: String,
    val pdfUrl: String,
    val mixMeta: ScoreMixMeta? = null
)
