/*
 * Extension functions on RepertoireItem and RepertoireMedia that build identity keys, merge two
 * records field by field, sort media into PDF, MusicXML or audio, and test choir assignment. Item
 * merging calls mergeMediaLists for each media list, and that function uses the media stableKey to
 * find duplicates and the media mergeWith to combine them. In every merge the argument's values
 * win when present, and the receiver fills the gaps.
 */
package com.quatetra.app.network

import java.util.Locale

/**
 * The key prefers a positive assignment id, then a positive score id with repertoire_key, and
 * otherwise a lowercased "|" join of title, composer, URL and path. For example, assignment 0,
 * score 12 and key "a" give "score:12:a". Records with no positive ids and the same texts get the
 * same key.
 */
fun RepertoireItem.stableKey(): String {
    if (assignmentId() > 0) return "assignment:${assignmentId()}"
    if (scoreId() > 0) return "score:${scoreId()}:${repertoire_key.orEmpty()}"
    return listOf(displayTitle(), displayComposer(), absolute_url.orEmpty(), file_path.orEmpty())
        .joinToString("|")
        .lowercase(Locale.ROOT)
}

/**
 * Nullable values come from other when they are non-null, and strings only when they are
 * non-blank. So a blank string in other never erases a value. The media lists are combined, not
 * replaced.
 */
fun RepertoireItem.mergeWith(other: RepertoireItem): RepertoireItem = copy(
    id = other.id ?: id,
    score_id = other.score_id ?: score_id,
    partitura_id = other.partitura_id ?: partitura_id,
    assignment_id = other.assignment_id ?: assignment_id,
    titulo = other.titulo?.takeIf { it.isNotBlank() } ?: titulo,
    title = other.title?.takeIf { it.isNotBlank() } ?: title,
    compositor = other.compositor?.takeIf { it.isNotBlank() } ?: compositor,
    composer = other.composer?.takeIf { it.isNotBlank() } ?: composer,
    descripcion = other.descripcion?.takeIf { it.isNotBlank() } ?: descripcion,
    description = other.description?.takeIf { it.isNotBlank() } ?: description,
    estado = other.estado?.takeIf { it.isNotBlank() } ?: estado,
    status = other.status?.takeIf { it.isNotBlank() } ?: status,
    choirs = other.choirs?.takeIf { it.isNotBlank() } ?: choirs,
    assignment_context = other.assignment_context?.takeIf { it.isNotBlank() } ?: assignment_context,
    created_at = other.created_at ?: created_at,
    choir_id = other.choir_id ?: choir_id,
    coro_id = other.coro_id ?: coro_id,
    choir_ids = other.choir_ids ?: choir_ids,
    repertoire_id = other.repertoire_id ?: repertoire_id,
    repertoire_name = other.repertoire_name?.takeIf { it.isNotBlank() } ?: repertoire_name,
    repertoire_key = other.repertoire_key?.takeIf { it.isNotBlank() } ?: repertoire_key,
    is_unassigned = other.is_unassigned ?: is_unassigned,
    is_favorite = other.is_favorite ?: is_favorite,
    can_favorite = other.can_favorite ?: can_favorite,
    carpeta_id = other.carpeta_id ?: carpeta_id,
    folder_id = other.folder_id ?: folder_id,
    carpeta_nombre = other.carpeta_nombre?.takeIf { it.isNotBlank() } ?: carpeta_nombre,
    folder_name = other.folder_name?.takeIf { it.isNotBlank() } ?: folder_name,
    assigned_choirs = other.assigned_choirs ?: assigned_choirs,
    pdf_path = other.pdf_path?.takeIf { it.isNotBlank() } ?: pdf_path,
    file_path = other.file_path?.takeIf { it.isNotBlank() } ?: file_path,
    absolute_url = other.absolute_url?.takeIf { it.isNotBlank() } ?: absolute_url,
    score_kind = other.score_kind?.takeIf { it.isNotBlank() } ?: score_kind,
    score_format = other.score_format?.takeIf { it.isNotBlank() } ?: score_format,
    content_type = other.content_type?.takeIf { it.isNotBlank() } ?: content_type,
    open_target = other.open_target?.takeIf { it.isNotBlank() } ?: open_target,
    has_pdf = other.has_pdf ?: has_pdf,
    has_audio = other.has_audio ?: has_audio,
    has_midi = other.has_midi ?: has_midi,
    has_rehearsal_material = other.has_rehearsal_material ?: has_rehearsal_material,
    audio_track_count = other.audio_track_count ?: audio_track_count,
    midi_file_count = other.midi_file_count ?: midi_file_count,
    materials = mergeMediaLists(materials, other.materials),
    audios = mergeMediaLists(audios, other.audios),
    audio_files = mergeMediaLists(audio_files, other.audio_files),
    audio_tracks = mergeMediaLists(audio_tracks, other.audio_tracks),
    pistas = mergeMediaLists(pistas, other.pistas),
    viewer = other.viewer ?: viewer
)

/**
 * Returns null rather than an empty list when both inputs are null or empty. The map keeps
 * insertion order, so entries from first come first. Duplicate keys inside first overwrite each
 * other without merging.
 */
private fun mergeMediaLists(first: List<RepertoireMedia>?, second: List<RepertoireMedia>?): List<RepertoireMedia>? {
    val merged = linkedMapOf<String, RepertoireMedia>()
    (first.orEmpty()).forEach { merged[it.stableKey()] = it }
    (second.orEmpty()).forEach { item ->
        val key = item.stableKey()
        // For example, first [A with key "id:3"] and second [B with "id:3", C with "x"] give
        // [A.mergeWith(B), C].
        merged[key] = merged[key]?.mergeWith(item) ?: item
    }
    return merged.values.toList().takeIf { it.isNotEmpty() }
}

/**
 * A positive id gives "id:5". Otherwise the trimmed displayUrl is used as it is, not lowercased,
 * so URLs that differ only in case get different keys. The lowercased text join is the last
 * resort.
 */
fun RepertoireMedia.stableKey(): String {
    if ((id ?: 0) > 0) return "id:$id"
    if (displayUrl().isNotBlank()) return displayUrl().trim()
    return listOf(label.orEmpty(), voice_name.orEmpty(), type.orEmpty(), media_type.orEmpty())
        .joinToString("|")
        .lowercase(Locale.ROOT)
}

/**
 * Uses the same override rule as the item merge. The id comes from other whenever it is non-null,
 * even when it is zero or negative.
 */
fun RepertoireMedia.mergeWith(other: RepertoireMedia): RepertoireMedia = copy(
    id = other.id ?: id,
    voice_name = other.voice_name?.takeIf { it.isNotBlank() } ?: voice_name,
    media_type = other.media_type?.takeIf { it.isNotBlank() } ?: media_type,
    file_path = other.file_path?.takeIf { it.isNotBlank() } ?: file_path,
    absolute_url = other.absolute_url?.takeIf { it.isNotBlank() } ?: absolute_url,
    label = other.label?.takeIf { it.isNotBlank() } ?: label,
    type = other.type?.takeIf { it.isNotBlank() } ?: type
)

/**
 * media_type is read only when type is null, so a non-null blank type hides media_type. The URL
 * test is a substring match, so "x.pdf?dl=1" counts.
 */
fun RepertoireMedia.isPdfAsset(): Boolean {
    val kind = (type ?: media_type ?: "").lowercase(Locale.ROOT)
    if (kind == "pdf") return true
    return displayUrl().lowercase(Locale.ROOT).contains(".pdf")
}

fun RepertoireMedia.isMusicXmlAsset(): Boolean {
    val kind = (type ?: media_type ?: "").lowercase(Locale.ROOT)
    if (kind == "musicxml" || kind == "xml" || kind == "mxl") return true
    return isMusicXmlLikeUrl(displayUrl())
}

/**
 * The extension list repeats the one in isAudioLikeUrl, so a change to one must be made in both.
 */
fun RepertoireMedia.isAudioAsset(): Boolean {
    val kind = (type ?: media_type ?: "").lowercase(Locale.ROOT)
    if (kind == "audio" || kind == "mp3" || kind == "midi") return true
    return listOf(".mp3", ".wav", ".m4a", ".aac", ".ogg", ".flac", ".mid", ".midi")
        .any { displayUrl().lowercase(Locale.ROOT).contains(it) }
}

/**
 * This is a plain substring test, so any URL containing ".xml", such as "feed.xml", counts.
 */
internal fun isMusicXmlLikeUrl(value: String): Boolean {
    val lower = value.trim().lowercase(Locale.ROOT)
    return ".musicxml" in lower || ".mxl" in lower || ".xml" in lower
}

internal fun isAudioLikeUrl(value: String): Boolean {
    val lower = value.trim().lowercase(Locale.ROOT)
    return listOf(".mp3", ".wav", ".m4a", ".aac", ".ogg", ".flac", ".mid", ".midi").any { it in lower }
}

/**
 * Returns the trimmed first non-blank value, or null when every value is null or blank.
 */
internal fun firstNonBlank(vararg values: String?): String? = values.firstNotNullOfOrNull { value ->
    if (value.isNullOrBlank()) null else value.trim()
}

/**
 * Zero and negative values are skipped. For example, (null, 0, 7, 3) gives 7, and no positive
 * value gives 0.
 */
internal fun firstPositive(vararg values: Int?): Int = values.firstNotNullOfOrNull { value ->
    if (value != null && value > 0) value else null
} ?: 0

fun RepertoireItem.isAssignedToChoir(choirId: Int): Boolean {
    // Returning early here stops references whose ids are both null, which map to 0, from matching
    // a choir id of 0.
    if (choirId <= 0) return false
    if (choir_ids.orEmpty().any { it == choirId }) return true
    return assigned_choirs.orEmpty().any { ref ->
        (ref.choir_id ?: ref.coro_id ?: 0) == choirId
    }
}
