/*
 * Maps a raw type string and the presence of PDF and audio files to a content category. It matches
 * trimmed, lowercase aliases, upgrades plain PDF types to PDF_WITH_AUDIO when audio exists, and
 * otherwise infers the category from the files.
 */
package com.quatetra.app.network

enum class RepertoireContentType {
    WORK,
    PDF_SCORE,
    PDF_WITH_AUDIO,
    MUSICXML,
    UNKNOWN,

    ;

    companion object {
        fun from(
            value: String?,
            hasPdf: Boolean,
            hasAudio: Boolean,
        ): RepertoireContentType {
            // A null value stays null here and takes the file-based branch.
            val normalized = value?.trim()?.lowercase()
            return when (normalized) {
                "work", "obra" -> WORK
                "pdf_with_audio", "partitura_con_audio" -> PDF_WITH_AUDIO
                "pdf", "pdf_score", "partitura_pdf" -> if (hasAudio) PDF_WITH_AUDIO else PDF_SCORE
                "musicxml", "mxl", "xml" -> MUSICXML
                // Unknown or missing type: infer from the available files
                else -> when {
                    // For example, "video" with both files gives PDF_WITH_AUDIO.
                    hasPdf && hasAudio -> PDF_WITH_AUDIO
                    hasPdf -> PDF_SCORE
                    else -> UNKNOWN
                }
            }
        }
    }
}
