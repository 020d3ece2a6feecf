/*
 * Decides how a repertoire item is opened: a recognised explicit target string wins, otherwise PDF
 * and audio availability and then content type pick the target.
 */
package com.quatetra.app.network

enum class RepertoireOpenTarget {
    FULL_MIXER,
    PDF_WITH_MINI_MIXER,
    PDF_VIEWER,
    LIVE_SCORE,
    UPCOMING_FORMAT,
    UNKNOWN;

    companion object {
        fun from(
            value: String?,
            contentType: RepertoireContentType,
            hasPdf: Boolean,
            hasAudio: Boolean,
        ): RepertoireOpenTarget {
            // Trimming and lowercasing make matching ignore case and padding, so " PDF " maps to
            // PDF_VIEWER.
            val normalized = value?.trim()?.lowercase()
            // Several aliases share each target; null or unmatched strings fall through to the
            // content-based choice.
            when (normalized) {
                "full_mixer"       -> return FULL_MIXER
                "mixer"            -> return FULL_MIXER
                "pdf_mini_mixer",
                "viewer_mini_mixer"-> return PDF_WITH_MINI_MIXER
                "mini_mixer"       -> return PDF_WITH_MINI_MIXER
                "pdf_viewer",
                "viewer"           -> return PDF_VIEWER
                "pdf"              -> return PDF_VIEWER
                "live_score"       -> return LIVE_SCORE
                "daw"              -> return FULL_MIXER
                "unsupported",
                "coming_soon",
                "upcoming"         -> return UPCOMING_FORMAT
            }

            // Fall back to what the content provides
            if (hasPdf && hasAudio) return PDF_WITH_MINI_MIXER
            // Only reached without audio, because PDF plus audio already returned above.
            if (hasPdf) return PDF_VIEWER
            // Checked after the PDF rules, so MUSICXML content with a PDF opens as a PDF.
            if (contentType == RepertoireContentType.MUSICXML) return LIVE_SCORE
            // A WORK with audio but no PDF gives FULL_MIXER; without audio it ends as UNKNOWN.
            if (contentType == RepertoireContentType.WORK && hasAudio) return FULL_MIXER
            return UNKNOWN
        }
    }
}
