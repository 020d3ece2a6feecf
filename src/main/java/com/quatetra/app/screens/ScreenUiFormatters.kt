/*
 * Extension functions turn network models (Event, AttendanceWindow, RepertoireItem and
 * RepertoireMedia) into display labels and yes/no checks for screens. Most Event helpers start
 * from eventMoment, which parses starts_at, or else fecha joined with hora, by trying each source
 * formatter in turn. The attendance-FAB check combines open attendance with time windows measured
 * from a caller-supplied now. The repertoire helpers sort mediaItems() into score, audio, PDF and
 * MIDI groups using the type fields, URL substrings and labels, and they share only immutable
 * formatters.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.AttendanceWindow
import com.quatetra.app.network.Event
import com.quatetra.app.network.RepertoireItem
import com.quatetra.app.network.RepertoireMedia
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Splits future starts: those within this many hours count as immediate, and those later on the
 * same local day are handled separately.
 */
private const val ATTENDANCE_FAB_UPCOMING_WINDOW_HOURS = 12L

/**
 * A parsed start is formatted in the es-AR locale, whose weekday abbreviation is lowercase, so its
 * first character is capitalised.
 */
fun Event.primaryMomentLabel(): String {
    val start = eventMoment()
    if (start != null) {
        return start.format(dayFormatter).replaceFirstChar { char ->
            if (char.isLowerCase()) char.titlecase() else char.toString()
        }
    }
    // Unparseable raw strings are shown as they are, so a malformed date still displays something.
    return starts_at?.takeIf { it.isNotBlank() }
        ?: fecha?.takeIf { it.isNotBlank() }
        ?: "Sin fecha"
}

fun Event.secondaryMomentLabel(): String {
    val start = eventMoment()
    val end = parseDateTime(ends_at)
    val timeLabel = when {
        // A time range is shown only when both ends parse; an end without a parsed start is
        // ignored.
        start != null && end != null -> "${start.format(hourFormatter)} - ${end.format(hourFormatter)}"
        start != null -> start.format(hourFormatter)
        else -> hora?.takeIf { it.isNotBlank() } ?: "Horario pendiente"
    }
    val venueLabel = (location ?: lugar).orEmpty().trim()
    // Blank parts are dropped, so the result is "19:00 - 21:00 / Sala", or just the time when no
    // venue is set.
    return listOfNotNull(timeLabel.takeIf { it.isNotBlank() }, venueLabel.takeIf { it.isNotBlank() }).joinToString(" / ")
}

/**
 * Precedence is event_type, then tipo_evento, then type; a missing or blank value becomes
 * "Evento".
 */
fun Event.typeLabel(): String = (event_type ?: tipo_evento ?: type)
    .orEmpty()
    .trim()
    .ifBlank { "Evento" }
    .replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

fun Event.isRehearsalEventType(): Boolean {
    val normalized = (event_type ?: tipo_evento ?: type)
        .orEmpty()
        .trim()
        .lowercase()
    // An event with no type is treated as a rehearsal.
    if (normalized.isBlank()) return true
    // Substring matching, so a type such as "ensayo general" also qualifies.
    return normalized == "ensayo" ||
        normalized.contains("ensayo") ||
        normalized.contains("rehearsal") ||
        normalized.contains("practice") ||
        normalized.contains("ensaio")
}

fun Event.hasOpenAttendance(): Boolean {
    val status = attendance_status
    // A null is_closed counts as not closed; is_active must be explicitly true.
    return status?.is_active == true && status.is_closed != true
}

fun Event.isRelevantForAttendanceFab(now: LocalDateTime = LocalDateTime.now()): Boolean {
    // A null or non-positive id excludes the event before any time check runs.
    if ((id ?: 0) <= 0) return false
    return hasOpenAttendance() ||
        isHappeningNow(now) ||
        isImmediateUpcoming(now) ||
        isSameLocalDayFutureBeyondImmediateWindow(now)
}

/**
 * With now at 08:00, a start at 21:00 today is past now+12h (20:00), so this returns true; a 19:00
 * start returns false here but is caught by isImmediateUpcoming.
 */
fun Event.isSameLocalDayFutureBeyondImmediateWindow(now: LocalDateTime): Boolean {
    val start = eventMoment() ?: return false
    if (start.toLocalDate() != now.toLocalDate()) return false
    if (!start.isAfter(now)) return false
    return start.isAfter(now.plusHours(ATTENDANCE_FAB_UPCOMING_WINDOW_HOURS))
}

fun Event.isHappeningNow(now: LocalDateTime = LocalDateTime.now()): Boolean {
    val start = eventMoment() ?: return false
    val end = endMoment()
    // Without an end time, an event counts as ongoing for two hours after it starts.
    return !start.isAfter(now) && (if (end != null) !end.isBefore(now) else !start.isBefore(now.minusHours(2)))
}

fun Event.isImmediateUpcoming(now: LocalDateTime = LocalDateTime.now()): Boolean {
    val start = eventMoment() ?: return false
    // The window is (now, now+12h], so it can reach into the next day.
    return start.isAfter(now) && !start.isAfter(now.plusHours(ATTENDANCE_FAB_UPCOMING_WINDOW_HOURS))
}

fun Event.isUpcoming(): Boolean {
    val start = eventMoment() ?: return false
    // Reads the system clock directly; events that started up to two hours ago still count as
    // upcoming.
    return start.isAfter(LocalDateTime.now().minusHours(2))
}

fun Event.attendanceWindowLabel(): String {
    val label = attendance_status?.label.orEmpty()
    if (label.isNotBlank()) return label
    // Precedence is the server label, then the open-attendance text, then displayStatus, then "Sin
    // estado".
    return if (hasOpenAttendance()) "Asistencia abierta" else displayStatus().ifBlank { "Sin estado" }
}

fun Event.eventMoment(): LocalDateTime? {
    // fecha and hora are joined with a space to match the "yyyy-MM-dd HH:mm" pattern; fecha alone
    // without hora fails every datetime pattern and gives null.
    return parseDateTime(starts_at) ?: parseDateTime(listOfNotNull(fecha?.trim(), hora?.trim()).filter { it.isNotBlank() }.joinToString(" "))
}

fun Event.endMoment(): LocalDateTime? {
    return parseDateTime(ends_at)
}

fun Event.calendarDate(): LocalDate? {
    // Falls back to date-only parsing of fecha, then date, when no full moment parses.
    return eventMoment()?.toLocalDate() ?: parseDate(fecha) ?: parseDate(date)
}

/**
 * A null receiver gives "neutral"; a window that is both active and closed gives "closed".
 */
fun AttendanceWindow?.stateAccentName(): String = when {
    this?.is_active == true && this.is_closed != true -> "open"
    this?.is_closed == true -> "closed"
    else -> "neutral"
}

/**
 * Any media with a non-blank URL that is not classed as audio falls into scores, so unknown types
 * end up here.
 */
fun RepertoireItem.scoreFiles(): List<RepertoireMedia> = mediaItems().filter { it.isScoreAsset() }

fun RepertoireItem.audioFiles(): List<RepertoireMedia> = mediaItems().filter { it.isAudioAsset() }

/**
 * Takes the first PDF in mediaItems order.
 */
fun RepertoireItem.primaryPdf(): RepertoireMedia? = scoreFiles().firstOrNull { it.isPdfAsset() }

fun RepertoireItem.mixTracks(): List<RepertoireMedia> = audioFiles()

fun RepertoireItem.hasPdf(): Boolean = primaryPdf() != null

fun RepertoireItem.hasScoreDocument(): Boolean = scoreFiles().isNotEmpty()

fun RepertoireItem.hasMix(): Boolean = mixTracks().isNotEmpty()

fun RepertoireItem.assignmentLabel(fallback: String): String = displayChoirs().trim().ifBlank { fallback }

fun RepertoireItem.librarySubtitle(fallback: String): String {
    return displayComposer().takeIf { it.isNotBlank() }
        ?: displayChoirs().trim().takeIf { it.isNotBlank() }
        ?: fallback
}

/**
 * Uses voice_name, then label, then a fallback chosen by whether the URL looks like a score file.
 */
fun RepertoireMedia.trackLabel(scoreFallback: String, trackFallback: String): String =
    voice_name?.trim().orEmpty().ifBlank {
        label?.trim().orEmpty().ifBlank {
            if (displayUrl().isScoreAssetUrl()) scoreFallback else trackFallback
        }
    }

fun RepertoireMedia.isPdfAsset(): Boolean {
    // type wins over media_type when both are set; ".pdf" anywhere in the URL, including query
    // text, counts.
    return (type ?: media_type).orEmpty().lowercase() == "pdf" || displayUrl().lowercase().contains(".pdf")
}

fun RepertoireMedia.isMusicXmlAsset(): Boolean {
    val normalizedType = type?.lowercase() ?: media_type?.lowercase()
    val normalizedUrl = displayUrl().lowercase()
    return normalizedType == "musicxml" || normalizedType == "xml" || normalizedUrl.contains(".musicxml") || normalizedUrl.contains(".xml")
}

fun RepertoireMedia.isViewableScore(): Boolean = isPdfAsset() || isMusicXmlAsset()

fun RepertoireMedia.isAudioAsset(): Boolean {
    val normalizedType = type?.lowercase() ?: media_type?.lowercase()
    val normalizedUrl = displayUrl().lowercase()
    val label = displayLabel()
    // Also matches labels containing Spanish words for mix or track, whatever the URL.
    return normalizedType == "audio" ||
        normalizedType == "mp3" ||
        normalizedType == "midi" ||
        label.contains("audio", ignoreCase = true) ||
        label.contains("mezcla", ignoreCase = true) ||
        label.contains("pista", ignoreCase = true) ||
        listOf(".mp3", ".wav", ".m4a", ".aac", ".ogg", ".flac", ".mid", ".midi").any { normalizedUrl.contains(it) }
}

fun RepertoireItem.shouldUseWebScoreViewer(): Boolean {
    // The item-level MIDI flags short-circuit before any media is scanned; the ".mid" substring
    // also covers ".midi".
    if (has_midi == true || (midi_file_count ?: 0) > 0) return true
    return mediaItems().any { media ->
        val mediaType = (media.type ?: media.media_type).orEmpty().lowercase()
        val mediaUrl = media.displayUrl().lowercase()
        mediaType == "midi" || mediaType.contains("midi") || mediaUrl.contains(".mid") || mediaUrl.contains(".midi")
    }
}

private fun RepertoireMedia.isScoreAsset(): Boolean {
    return isPdfAsset() || isMusicXmlAsset() || (!isAudioAsset() && displayUrl().isNotBlank())
}

private fun String.isScoreAssetUrl(): Boolean {
    val normalized = trim().lowercase()
    return listOf(".pdf", ".musicxml", ".xml").any { normalized.contains(it) }
}

/**
 * Patterns are tried in order and the first successful parse wins.
 */
private val sourceFormatters = listOf(
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
    DateTimeFormatter.ISO_LOCAL_DATE_TIME,
)

private val sourceDateFormatters = listOf(
    DateTimeFormatter.ofPattern("yyyy-MM-dd"),
    DateTimeFormatter.ISO_LOCAL_DATE,
)

private val dayFormatter = DateTimeFormatter.ofPattern("EEE d MMM", Locale("es", "AR"))

private val hourFormatter = DateTimeFormatter.ofPattern("HH:mm")

private fun parseDateTime(raw: String?): LocalDateTime? {
    val value = raw?.trim().orEmpty()
    if (value.isBlank()) return null
    // Parse exceptions are caught by runCatching, so input no pattern matches yields null instead
    // of throwing.
    return sourceFormatters.firstNotNullOfOrNull { formatter ->
        runCatching { LocalDateTime.parse(value, formatter) }.getOrNull()
    }
}

private fun parseDate(raw: String?): LocalDate? {
    val value = raw?.trim().orEmpty()
    if (value.isBlank()) return null
    return sourceDateFormatters.firstNotNullOfOrNull { formatter ->
        runCatching { LocalDate.parse(value, formatter) }.getOrNull()
    }
}
