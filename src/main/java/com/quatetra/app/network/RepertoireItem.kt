/*
 * Models one repertoire entry as the server sends it, where most facts arrive under Spanish-named
 * and English-named fields or several alternative lists, all nullable. The display and id methods
 * resolve each group to one value, preferring the first non-null field and ending in an empty
 * string or 0. Media detection is layered: hasPdf and hasAudio check explicit flags, counts and
 * labels first, then fall back to mediaItems, which merges every media list and the item's own
 * URLs into one de-duplicated list. contentTypeEnum and openTargetEnum pass these derived flags to
 * the enum factories, so each call may rebuild the media list.
 */
package com.quatetra.app.network

data class RepertoireItem(
    val id: Int? = null,
    val score_id: Int? = null,
    val partitura_id: Int? = null,
    val assignment_id: Int? = null,

    val titulo: String? = null,
    val title: String? = null,
    val compositor: String? = null,
    val composer: String? = null,
    val descripcion: String? = null,
    val description: String? = null,
    val estado: String? = null,
    val status: String? = null,

    val choirs: String? = null,
    val assignment_context: String? = null,
    val created_at: String? = null,

    val choir_id: Int? = null,
    val coro_id: Int? = null,
    val choir_ids: List<Int>? = null,
    val repertoire_id: Int? = null,
    val repertoire_name: String? = null,
    val repertoire_key: String? = null,
    val is_unassigned: Boolean? = null,
    val is_favorite: Boolean? = null,
    val can_favorite: Boolean? = null,
    val carpeta_id: Int? = null,
    val folder_id: Int? = null,
    val carpeta_nombre: String? = null,
    val folder_name: String? = null,
    val assigned_choirs: List<AssignedChoirSummary>? = null,

    val pdf_path: String? = null,
    val file_path: String? = null,
    val absolute_url: String? = null,
    val score_kind: String? = null,
    val score_format: String? = null,
    val content_type: String? = null,
    val open_target: String? = null,
    val has_pdf: Boolean? = null,
    val has_audio: Boolean? = null,
    val has_midi: Boolean? = null,
    val has_rehearsal_material: Boolean? = null,
    val audio_track_count: Int? = null,
    val midi_file_count: Int? = null,

    /** Media declared directly on the item. */
    val materials: List<RepertoireMedia>? = null,

    /** Alternative media lists, merged together with [materials]. */
    val audios: List<RepertoireMedia>? = null,
    val audio_files: List<RepertoireMedia>? = null,
    val audio_tracks: List<RepertoireMedia>? = null,
    val pistas: List<RepertoireMedia>? = null,

    /** Viewer metadata, when available. */
    val viewer: RepertoireViewerPayload? = null
) {
    fun displayTitle(): String = titulo ?: title ?: ""
    fun displayComposer(): String = compositor ?: composer ?: ""
    fun displayDescription(): String = descripcion ?: description ?: ""
    fun displayStatus(): String = estado ?: status ?: ""
    // Falls back through choirs, then assignment_context, then repertoire_name; with choirs null
    // and assignment_context "Coro A" the result is "Coro A".
    fun displayChoirs(): String = choirs ?: assignment_context ?: repertoire_name ?: ""

    /** Score identifier. Assignment ids are kept separately and never substitute it. */
    fun scoreId(): Int =
        firstPositive(score_id, partitura_id, viewer?.score_id).takeIf { it > 0 }
            ?: id?.takeIf { it > 0 && it != assignmentId() }
            ?: 0

    // Null or non-positive ids become 0; scoreId compares id against this, so id 7 with
    // assignment_id 7 and no score ids gives a score id of 0.
    fun assignmentId(): Int = assignment_id?.takeIf { it > 0 } ?: 0

    fun contentTypeEnum(): RepertoireContentType =
        RepertoireContentType.from(
            value = content_type,
            hasPdf = hasPdf(),
            hasAudio = hasAudio()
        )

    fun openTargetEnum(): RepertoireOpenTarget {
        // The viewer's open target wins over the item-level one.
        val raw = viewer?.open_target ?: open_target
        return RepertoireOpenTarget.from(raw, contentTypeEnum(), hasPdf(), hasAudio())
    }

    // Calling this rebuilds mediaItems whenever the flag is not set.
    fun hasPdf(): Boolean = has_pdf == true || mediaItems().any { it.isPdfAsset() }

    fun hasAudio(): Boolean {
        // Any single flag is enough, and MIDI or rehearsal material counts as audio here.
        if (has_audio == true || has_midi == true || has_rehearsal_material == true) return true
        if ((audio_track_count ?: 0) > 0 || (midi_file_count ?: 0) > 0) return true
        val type = content_type?.trim()?.lowercase().orEmpty()
        // These content types imply audio even when every flag and count is missing.
        if (type in listOf("work", "obra", "pdf_with_audio", "partitura_con_audio")) return true
        val target = (viewer?.open_target ?: open_target)?.trim()?.lowercase().orEmpty()
        // Mixer-style open targets also imply there is audio to play.
        if (target in listOf("full_mixer", "mixer", "daw", "pdf_mini_mixer", "mini_mixer", "viewer_mini_mixer")) return true
        return mediaItems().any { it.isAudioAsset() }
    }

    // Null fields contribute empty strings, so the text always joins seven parts with spaces.
    fun searchText(): String = listOf(
        displayTitle(),
        displayComposer(),
        repertoire_name.orEmpty(),
        displayChoirs(),
        score_kind.orEmpty(),
        score_format.orEmpty(),
        content_type.orEmpty()
    ).joinToString(" ")

    fun isLiveScoreKind(): Boolean {
        if (score_kind.equals("live_score", ignoreCase = true)) return true
        // Only the item-level open_target is checked here, not the viewer's.
        if (open_target.equals("live_score", ignoreCase = true)) return true
        val format = score_format?.lowercase()?.trim().orEmpty()
        if (format == "mxl" || format == "xml" || format == "musicxml") return true

        // Only the first non-blank of these three paths is inspected, even if a later one has an
        // extension.
        val pathLower = listOf(file_path, pdf_path, absolute_url)
            .firstOrNull { !it.isNullOrBlank() }
            .orEmpty()
            .lowercase()

        // A plain .xml path counts only when contentTypeEnum also resolves to MUSICXML, which in
        // turn calls hasPdf and hasAudio.
        return pathLower.endsWith(".musicxml") ||
            pathLower.endsWith(".mxl") ||
            (pathLower.endsWith(".xml") && contentTypeEnum() == RepertoireContentType.MUSICXML)
    }

    /**
     * Returns all known media for this item, de-duplicated by stable key,
     * plus entries for the viewer PDF URL and the item's own file URL.
     */
    fun mediaItems(): List<RepertoireMedia> {
        // Insertion order keeps the first-seen position of each key while later duplicates merge
        // into it.
        val byKey = linkedMapOf<String, RepertoireMedia>()

        listOfNotNull(
            materials,
            audios,
            audio_files,
            audio_tracks,
            pistas
        ).flatten().forEach { media ->
            val key = media.stableKey()
            // A repeated key is combined with the earlier entry through mergeWith rather than
            // replacing it.
            byKey[key] = byKey[key]?.mergeWith(media) ?: media
        }

        // Equal URLs are added once, e.g. a viewer pdf_url identical to absolute_url.
        val fallbackUrls = linkedSetOf<String>()
        viewer?.pdf_url?.takeIf { it.isNotBlank() }?.let { fallbackUrls.add(it) }
        firstNonBlank(absolute_url, file_path, pdf_path)?.let { fallbackUrls.add(it) }
        // score_format is checked before the URL in each branch, so score_format "musicxml" marks
        // every fallback URL as musicxml, even the viewer PDF URL.
        fallbackUrls.forEach { url ->
            val type =
                if (score_format.equals("musicxml", ignoreCase = true) || isMusicXmlLikeUrl(url)) {
                    "musicxml"
                } else if (score_format.equals("pdf", ignoreCase = true) || url.lowercase().contains(".pdf")) {
                    "pdf"
                } else if (isAudioLikeUrl(url)) {
                    "audio"
                } else {
                    // Unrecognised formats pass through as the type; "file" is used only when
                    // score_format is null.
                    score_format ?: "file"
                }
            val media = RepertoireMedia(absolute_url = url, type = type)
            val key = media.stableKey()
            // Fallback entries use the same merge, so one whose stableKey matches a listed media
            // item merges into it instead of adding a second entry.
            byKey[key] = byKey[key]?.mergeWith(media) ?: media
        }

        return byKey.values.toList()
    }

}
