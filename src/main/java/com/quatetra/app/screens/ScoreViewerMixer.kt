/*
 * Turns a score's audio tracks into a multitrack mixer and draws it two ways: as a full-screen
 * mixer and as a small floating dock that can be dragged. toScoreMixMetaOrNull builds the track
 * list, and cacheMixTrackFile fetches each track into the cache. A ScoreMixSession holds the
 * controller and every state the screen reads. ScoreMixerContent and PremiumMiniMixDock each
 * create one session per score and track list, then run ScoreMixSessionEffects to prepare the
 * players and poll playback. Every fader, toggle and seek goes through an action object remembered
 * per session, which writes its result back into the session's states.
 */
package com.quatetra.app.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.AppUrlResolver
import com.quatetra.app.network.RepertoireItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.roundToInt

/* ======================
Mixer: tracks, players, faders
====================== */

/** The score's audio tracks as the mixer plays them; null when it has none. */
internal fun RepertoireItem.toScoreMixMetaOrNull(context: Context): ScoreMixMeta? {
    // Tracks with a blank URL are dropped before numbering, so the fallback labels and ids count
    // only playable tracks.
    val tracks = mixTracks()
        .filter { it.displayUrl().isNotBlank() }
        .mapIndexed { index, media ->
            ScoreMixTrackUi(
                // Lazy lists key rows by id, so a missing or repeated id takes the row's position.
                id = media.id?.takeIf { it > 0 } ?: -(index + 1),
                label = media.trackLabel(
                    scoreFallback = viewerText(context, R.string.score_viewer_track_generic, index + 1),
                    trackFallback = viewerText(context, R.string.score_viewer_track_fallback, index + 1),
                ),
                mediaType = (media.type ?: media.media_type)?.takeIf { it.isNotBlank() }
                    ?: viewerText(context, R.string.score_viewer_media_type_audio),
                assetUrl = AppUrlResolver.resolve(media.displayUrl()),
            )
        }
        .distinctBy { it.id }
    // Null rather than an empty meta, so callers can skip the mixer when no track is playable.
    if (tracks.isEmpty()) return null
    return ScoreMixMeta(title = displayTitle(), subtitle = displayComposer(), tracks = tracks)
}

/** Downloads one track with the session into the app's cache; MediaPlayer plays the file. */
internal suspend fun cacheMixTrackFile(context: Context, scoreId: Int, track: ScoreMixTrackUi): File =
    withContext(Dispatchers.IO) {
        // Takes the last dot-suffix of the file name, ignoring the query, and keeps it only if it
        // has 2 to 4 characters. For example, "/media/alto.MP3?t=1" gives "MP3" and then "mp3". A
        // name with no dot gives "", and "x.mpeg4" gives five characters, so both fall back to
        // "audio".
        val extension = track.assetUrl.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
            .lowercase(Locale.ROOT).takeIf { it.length in 2..4 } ?: "audio"
        // The name depends only on the score id and the track id, so the same track always maps to
        // the same file. A new download overwrites that file, and an old copy can serve as a
        // fallback.
        val file = File(File(context.cacheDir, "score_tracks"), "score_${scoreId}_track_${track.id}.$extension")
        // Every call downloads again; the cached file is read only when the download fails.
        val bytes = try {
            ApiClient.downloadAuthenticatedBytes(track.assetUrl)
        } catch (error: IOException) {
            // On an I/O failure, a non-empty copy from an earlier call is returned instead. With
            // no such copy, the error goes to the caller. Exceptions other than IOException are
            // not caught.
            if (file.exists() && file.length() > 0) return@withContext file
            throw error
        }
        // The cache subfolder may not exist yet on a first run; writeBytes would fail without it.
        file.parentFile?.mkdirs()
        // writeBytes replaces any earlier content of the file rather than appending to it.
        file.writeBytes(bytes)
        file
    }

/** Fader position to value: x across the width maps linearly onto start..end. */
internal fun valueFromX(widthPx: Float, start: Float, span: Float, end: Float, x: Float): Float =
    (start + span * (x / widthPx.coerceAtLeast(1f)).coerceIn(0f, 1f)).coerceIn(start, end)

/** Keeps the floating mini mixer inside the screen, [marginPx] from each edge. */
internal fun clampMiniMixerOffset(offset: Offset, widthPx: Float, heightPx: Float, fabSizePx: Float, marginPx: Float): Offset =
    Offset(
        x = offset.x.coerceIn(marginPx, (widthPx - fabSizePx - marginPx).coerceAtLeast(marginPx)),
        y = offset.y.coerceIn(marginPx, (heightPx - fabSizePx - marginPx).coerceAtLeast(marginPx)),
    )

/**
 * Matches on lowercased label prefixes in this order, and the first match wins. For example,
 * "Tenor 1" gives TENOR, "Contralto" gives ALTO and "Barítono" gives BASS. A label matching none,
 * such as "Violin", gives DEFAULT. The role supplies the badge glyph and the accent colour of a
 * track strip.
 */
private fun mixerTrackRole(label: String): MixerTrackRole {
    val lower = label.lowercase(Locale.ROOT)
    return when {
        lower.startsWith("sop") -> MixerTrackRole.SOPRANO
        lower.startsWith("alt") || lower.startsWith("contral") || lower.startsWith("mezzo") -> MixerTrackRole.ALTO
        lower.startsWith("ten") -> MixerTrackRole.TENOR
        lower.startsWith("baj") || lower.startsWith("bas") || lower.startsWith("bar") -> MixerTrackRole.BASS
        lower.startsWith("pian") || lower.startsWith("acomp") -> MixerTrackRole.PIANO
        else -> MixerTrackRole.DEFAULT
    }
}

/**
 * Builds the mixer colours from the current Material scheme, so the mixer follows light and dark
 * themes.
 */
@Composable
internal fun rememberMixerPalette(): MixerPalette {
    val scheme = MaterialTheme.colorScheme
    // The theme counts as dark when the background's relative luminance is below 0.5. This also
    // sets a more transparent panel in dark mode.
    val isDark = scheme.background.luminance() < 0.5f
    // Keyed on the scheme, so the palette and its gradient brush are rebuilt only when the theme
    // changes, not on every recomposition.
    return remember(scheme, isDark) {
        MixerPalette(
            isDark = isDark,
            accent = scheme.primary,
            screenBackground = Brush.verticalGradient(listOf(scheme.surface, scheme.background)),
            panel = scheme.surfaceVariant.copy(alpha = if (isDark) 0.6f else 0.9f),
            iconPanel = scheme.primary.copy(alpha = 0.14f),
            border = scheme.outlineVariant,
            separator = scheme.outlineVariant.copy(alpha = 0.6f),
            onBackground = scheme.onBackground,
            onPanel = scheme.onSurface,
            mutedText = scheme.onSurfaceVariant,
            subtitle = scheme.onSurfaceVariant,
            sliderInactive = scheme.outline,
            chromeButton = scheme.surface,
            chromeBorder = scheme.outlineVariant,
            heroButton = scheme.primary,
            heroButtonBorder = scheme.primary.copy(alpha = 0.4f),
            error = scheme.error,
        )
    }
}

/**
 * Rounds to the nearest whole second and shows minutes without wrapping into hours.
 */
private fun formatMixTime(ms: Float): String {
    // Negative inputs clamp to 0:00. For example, 65_499 ms rounds to 65 s, giving "1:05", and
    // 3_600_000 ms gives "60:00".
    val totalSeconds = (ms / 1000f).roundToInt().coerceAtLeast(0)
    return String.format(Locale.ROOT, "%d:%02d", totalSeconds / 60, totalSeconds % 60)
}

/** Semantics shared by the faders: the value as a range, and setting it for accessibility services. */
private fun Modifier.faderSemantics(
    label: String,
    value: Float,
    start: Float,
    end: Float,
    enabled: Boolean,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: (() -> Unit)?,
): Modifier = semantics {
    // The label is what accessibility services read out for the fader.
    contentDescription = label
    // The reported value is clamped into the range, so an out-of-range volume never produces
    // invalid range info.
    progressBarRangeInfo = ProgressBarRangeInfo(value.coerceIn(start, end), start..end)
    // A disabled fader still reports its value but offers no action to change it.
    if (enabled) {
        // An accessibility adjustment counts as one complete change: the value is clamped, then
        // the finish callback runs, just as at the end of a drag. Returning true reports the
        // action as handled.
        setProgress { target ->
            onValueChange(target.coerceIn(start, end))
            onValueChangeFinished?.invoke()
            true
        }
    }
}

/** The full mixer's fader: tap or drag to a value. */
@Composable
private fun PremiumFader(
    value: Float,
    onValueChange: (Float) -> Unit,
    label: String,
    palette: MixerPalette,
    accent: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onValueChangeFinished: (() -> Unit)? = null,
    start: Float = 0f,
    end: Float = 1f,
) {
    // Width of the value range; valueFromX-style handlers scale a 0..1 fraction of the width by
    // it.
    val span = end - start
    // Measured width in pixels; it stays 0 until the first layout pass.
    val widthPx = remember { mutableFloatStateOf(0f) }
    // The gesture blocks restart only when enabled or the width changes. Reading the callbacks
    // through rememberUpdatedState lets them call the latest lambdas without restarting gesture
    // detection.
    val change by rememberUpdatedState(onValueChange)
    val finished by rememberUpdatedState(onValueChangeFinished)
    // The fader is drawn on a Canvas, not built from Material slider parts; the paint object gets
    // the value, the range and both colours.
    Canvas(
        modifier = modifier
            .height(32.dp)
            .onSizeChanged { widthPx.floatValue = it.width.toFloat() }
            .faderSemantics(label, value, start, end, enabled, onValueChange, onValueChangeFinished)
            .pointerInput(enabled, widthPx.floatValue) {
                // With zero width, no gesture detector is started, so no handler can divide by an
                // unmeasured width.
                if (enabled && widthPx.floatValue > 0f) {
                    // A tap jumps straight to the tapped position, then signals the end of the
                    // change, like a finished drag.
                    detectTapGestures { offset ->
                        FaderTapHandler({ change(it) }, widthPx.floatValue, start, span, end).invoke(offset)
                        FaderValueFinished(finished).invoke()
                    }
                }
            }
            .pointerInput(enabled, widthPx.floatValue) {
                if (enabled && widthPx.floatValue > 0f) {
                    // Both the end and the cancellation of a drag report a finished change, so a
                    // listener sees a final value either way.
                    detectDragGestures(
                        onDragEnd = FaderValueFinished(finished),
                        onDragCancel = FaderValueFinishedAlt(finished),
                        onDrag = FaderDragHandler({ change(it) }, widthPx.floatValue, start, span, end),
                    )
                }
            },
        onDraw = MiniMixerFaderPaint(value, start, end, span, palette.sliderInactive, enabled, accent),
    )
}

/** The mini mixer's smaller fader. */
@Composable
private fun MiniMixerFader(
    value: Float,
    onValueChange: (Float) -> Unit,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // The same width-tracking scheme as PremiumFader, but the range is fixed to 0..1 and the
    // colours come straight from the theme.
    val widthPx = remember { mutableFloatStateOf(0f) }
    // The drag block is keyed only on enabled and the width, so it reads the newest callback
    // through this state.
    val change by rememberUpdatedState(onValueChange)
    val activeColor = MaterialTheme.colorScheme.primary
    val inactiveColor = MaterialTheme.colorScheme.outline
    Canvas(
        modifier = modifier
            .height(24.dp)
            .onSizeChanged { widthPx.floatValue = it.width.toFloat() }
            .faderSemantics(label, value, 0f, 1f, enabled, onValueChange, null)
            .pointerInput(enabled, widthPx.floatValue) {
                // The range is passed as start 0, end 1 and span 1, and an empty lambda is passed
                // for the finish step.
                detectMiniMixerFaderDrag(enabled, widthPx.floatValue, { change(it) }, 0f, 1f, 1f, {})
            },
        onDraw = MiniMixerFaderPaint(value, 0f, 1f, 1f, inactiveColor, enabled, activeColor),
    )
}

/**
 * Top bar of the full mixer: back button, title block, and a favourite button that the caller can
 * disable.
 */
@Composable
internal fun MixerHeader(
    title: String,
    subtitle: String,
    isFavorite: Boolean,
    favoriteEnabled: Boolean,
    favoriteContentDescription: String,
    onBack: () -> Unit,
    onFavoriteToggle: () -> Unit,
    palette: MixerPalette,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back icon comes from ScoreViewerSlots.
        IconButton(onClick = onBack, content = ScoreViewerSlots.backIcon)
        // The title column takes the remaining width, so the two buttons keep their size and a
        // long title is cut off at two lines.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                stringResource(R.string.score_viewer_mix_title),
                style = MaterialTheme.typography.labelMedium,
                color = palette.accent,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                title,
                style = MaterialTheme.typography.titleLarge,
                color = palette.onBackground,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank subtitle, such as a score with no composer, takes no space at all.
            if (subtitle.isNotBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = palette.subtitle)
            }
        }
        // The icon gets the description the caller chose for the current favourite state.
        IconButton(onClick = onFavoriteToggle, enabled = favoriteEnabled) {
            ViewerTopBarFavoriteIcon(favoriteContentDescription, isFavorite, palette.accent)
        }
    }
}

/**
 * Transport card with the seek slider, the time labels and the rewind, play/pause and forward
 * buttons. It only forwards events; the caller owns all the state.
 */
@Composable
internal fun MixerTransportSection(
    isPlaying: Boolean,
    currentTimeLabel: String,
    totalTimeLabel: String,
    progressMax: Float,
    seekValue: Float,
    onSeekBackward: () -> Unit,
    onPlayPause: () -> Unit,
    onSeekForward: () -> Unit,
    onSeekChange: (Float) -> Unit,
    onSeekFinished: () -> Unit,
    palette: MixerPalette,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = palette.panel,
        border = BorderStroke(1.dp, palette.border),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The upper bound is at least 1, so the slider range stays valid while the duration is
            // still 0 before preparation. A duration of 0 gives a range of 0..1 with the thumb at
            // 0.
            Slider(
                value = seekValue.coerceIn(0f, progressMax.coerceAtLeast(1f)),
                onValueChange = onSeekChange,
                onValueChangeFinished = onSeekFinished,
                valueRange = 0f..progressMax.coerceAtLeast(1f),
                colors = SliderDefaults.colors(
                    thumbColor = palette.accent,
                    activeTrackColor = palette.accent,
                    inactiveTrackColor = palette.sliderInactive,
                ),
            )
            // Current time on the left, total time on the right.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(currentTimeLabel, style = MaterialTheme.typography.labelMedium, color = palette.mutedText)
                Text(totalTimeLabel, style = MaterialTheme.typography.labelMedium, color = palette.mutedText)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onSeekBackward) {
                    Icon(Icons.Filled.FastRewind, contentDescription = null, tint = palette.onPanel)
                }
                Spacer(modifier = Modifier.width(16.dp))
                // The play/pause button is larger and filled, so it stands out from the two seek
                // buttons.
                FilledIconButton(
                    onClick = onPlayPause,
                    modifier = Modifier.size(64.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = palette.heroButton),
                ) {
                    // MiniMixPlayPauseIcon picks its icon from isPlaying.
                    MiniMixPlayPauseIcon(isPlaying).invoke()
                }
                Spacer(modifier = Modifier.width(16.dp))
                IconButton(onClick = onSeekForward) {
                    Icon(Icons.Filled.FastForward, contentDescription = null, tint = palette.onPanel)
                }
            }
        }
    }
}

/**
 * Master volume row: a fixed-width label, a fader filling the rest, and the value as a percentage.
 */
@Composable
internal fun MixerMasterStrip(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    palette: MixerPalette,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.width(88.dp),
            style = MaterialTheme.typography.titleSmall,
            color = palette.onBackground,
            fontWeight = FontWeight.SemiBold,
        )
        // The master fader always stays enabled, unlike a track fader, which waits until its track
        // is ready.
        PremiumFader(
            value = value,
            onValueChange = onValueChange,
            label = label,
            palette = palette,
            accent = palette.accent,
            modifier = Modifier.weight(1f),
        )
        // Volume 0..1 shown as a whole percentage; for example, 0.735 shows as "74%".
        Text(
            "${(value * 100).roundToInt()}%",
            modifier = Modifier.width(48.dp).padding(start = 8.dp),
            style = MaterialTheme.typography.labelMedium,
            color = palette.mutedText,
        )
    }
}

/**
 * One track strip of the full mixer: a role badge, the name and status, a volume fader, and mute
 * and solo toggles.
 */
@Composable
internal fun PremiumMixTrackRow(
    state: ScoreMixTrackPlaybackState,
    onVolumeChange: (Float) -> Unit,
    onToggleMute: () -> Unit,
    onToggleSolo: () -> Unit,
    palette: MixerPalette,
) {
    // The role comes from the track label alone; it sets the badge glyph and the accent of the
    // badge, the fader and the solo button.
    val role = mixerTrackRole(state.track.label)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = palette.panel,
        border = BorderStroke(1.dp, palette.border),
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(role.accent.copy(alpha = 0.18f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(role.glyph, color = role.accent, fontWeight = FontWeight.Bold)
                }
                Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(state.track.label, style = MaterialTheme.typography.titleSmall, color = palette.onPanel, fontWeight = FontWeight.SemiBold)
                    // An error message takes priority over the ready or loading text, and it is
                    // shown in the error colour.
                    Text(
                        state.errorMessage ?: stringResource(
                            if (state.isReady) R.string.score_viewer_track_ready else R.string.score_viewer_track_loading
                        ),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (state.errorMessage != null) palette.error else palette.mutedText,
                    )
                }
            }
            // The fader and both toggles stay disabled until the track's player is ready.
            PremiumFader(
                value = state.volume,
                onValueChange = onVolumeChange,
                label = state.track.label,
                palette = palette,
                accent = role.accent,
                enabled = state.isReady,
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Mute is highlighted in the error colour and solo in the role's colour, so the
                // two states look different.
                MixToggleButton(selected = state.isMuted, enabled = state.isReady, accent = palette.error, onClick = onToggleMute) {
                    with(MixTrackMuteLabel(state)) { invoke() }
                }
                MixToggleButton(selected = state.isSolo, enabled = state.isReady, accent = role.accent, onClick = onToggleSolo) {
                    with(MixTrackSoloLabel(state)) { invoke() }
                }
            }
        }
    }
}

/**
 * An outlined button that shows a selected state with an accent border and a faint accent fill
 * instead of a different button style.
 */
@Composable
private fun MixToggleButton(
    selected: Boolean,
    enabled: Boolean,
    accent: Color,
    onClick: () -> Unit,
    content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    // When not selected, the border falls back to the theme's outlineVariant and the fill is
    // transparent.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        border = BorderStroke(1.dp, if (selected) accent else MaterialTheme.colorScheme.outlineVariant),
        colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) accent.copy(alpha = 0.16f) else Color.Transparent,
        ),
        content = content,
    )
}

/** One track of the mini mixer. */
@Composable
internal fun MixTrackRow(
    trackState: ScoreMixTrackPlaybackState,
    onVolumeChange: (Float) -> Unit,
    onToggleMute: () -> Unit,
    onToggleSolo: () -> Unit,
) {
    // Reuses the collapsible row with collapsing turned off, so each mini mixer track always shows
    // its fader and buttons.
    FloatingMiniMixerTrackRow(
        modifier = Modifier.fillMaxWidth(),
        trackState = trackState,
        collapsible = false,
        onVolumeChange = onVolumeChange,
        onToggleMute = onToggleMute,
        onToggleSolo = onToggleSolo,
    )
}

/** A compact track row; a collapsible one shows its fader and buttons once its name is tapped. */
@Composable
internal fun FloatingMiniMixerTrackRow(
    modifier: Modifier,
    trackState: ScoreMixTrackPlaybackState,
    collapsible: Boolean,
    onVolumeChange: (Float) -> Unit,
    onToggleMute: () -> Unit,
    onToggleSolo: () -> Unit,
) {
    // Keyed on the track id, so a row reused for another track starts fresh. A non-collapsible row
    // starts open and, lacking a click handler, stays open.
    val open = remember(trackState.track.id) { mutableStateOf(!collapsible) }
    Column(modifier = modifier.padding(vertical = 4.dp)) {
        Text(
            trackState.track.label,
            modifier = if (collapsible) Modifier.clickable { open.value = !open.value } else Modifier,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            color = if (trackState.errorMessage != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
        // A closed row shows just the track name.
        if (open.value) {
            MiniMixerFader(
                value = trackState.volume,
                onValueChange = onVolumeChange,
                label = trackState.track.label,
                enabled = trackState.isReady,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onToggleMute, enabled = trackState.isReady) {
                    with(MixTrackMuteLabel(trackState)) { invoke() }
                }
                TextButton(onClick = onToggleSolo, enabled = trackState.isReady) {
                    with(MixTrackSoloLabel(trackState)) { invoke() }
                }
            }
        }
    }
}

/**
 * The mix of one score: its players and what the screen shows of them. Each part is its own state,
 * as the mixer's actions take them one by one.
 */
internal class ScoreMixSession(tracks: List<ScoreMixTrackUi>) {
    /**
     * The controller owns the players; the states below are what the screen and the actions read
     * and write.
     */
    val mixController = MultiTrackMixController()
    /**
     * The whole list is replaced on every change, so readers recompose when a new list is set.
     */
    val mixTrackStates = mutableStateOf(tracks.map { ScoreMixTrackPlaybackState(track = it) })
    val mixMasterVolume = mutableStateOf(1f)
    val mixIsPlaying = mutableStateOf(false)
    /**
     * Last position read from the players; the poll loop updates it, and seeks update it too.
     */
    val mixTimelinePositionMs = mutableStateOf(0f)
    /**
     * Slider position while the user drags; the slider shows it instead of the timeline until the
     * seek finishes.
     */
    val mixPendingSeekMs = mutableStateOf(0f)
    /**
     * True during a seek drag; it stops the poll loop from overwriting the timeline under the
     * user's finger.
     */
    val mixIsSeeking = mutableStateOf(false)
    val mixPlaybackError = mutableStateOf<String?>(null)
    /**
     * Stays 0 until preparation finishes.
     */
    val mixDurationMs = mutableStateOf(0f)
    /**
     * Starts true, so the screen shows loading and blocks play until the first preparation
     * finishes.
     */
    val isPreparing = mutableStateOf(true)
}

/**
 * Prepares the players of the session once and follows playback while it plays: tracks that drift
 * apart are realigned, the timeline moves, and the end of every track stops the transport.
 */
@Composable
private fun ScoreMixSessionEffects(session: ScoreMixSession, scoreId: Int) {
    // Both effects are keyed on the session, so a new session prepares again and gets its own poll
    // loop.
    val context = LocalContext.current
    LaunchedEffect(session) {
        // Runs once per session. The states that prepare returns replace the initial ones, so
        // readiness or errors per track appear in one update.
        session.mixTrackStates.value = session.mixController.prepare(context, scoreId, session.mixTrackStates.value)
        // The duration is read only after preparation, when the controller has its tracks.
        session.mixDurationMs.value = session.mixController.durationMs().toFloat()
        // Cleared only after the states and the duration are set, so the loading text never gives
        // way to a zero duration.
        session.isPreparing.value = false
    }
    // Restarts whenever play toggles. When playback stops, the loop exits at its next check, and
    // the coroutine is cancelled as the key changes.
    LaunchedEffect(session, session.mixIsPlaying.value) {
        while (session.mixIsPlaying.value) {
            // Polls four times a second: this paces the resync check, the timeline refresh and the
            // end-of-playback check.
            delay(250)
            // Checked on every tick, so drift between tracks is corrected within about a quarter
            // second.
            session.mixController.resyncIfNeeded()
            // The timeline is not overwritten during a seek drag, so the thumb stays where the
            // user holds it.
            if (!session.mixIsSeeking.value) {
                session.mixTimelinePositionMs.value = session.mixController.currentPositionMs().toFloat()
            }
            // Every track played to its end: the transport goes back to the start.
            if (!session.mixController.hasActivePlayback()) {
                // The reset action gets the playing flag, so the loop condition fails on the next
                // check and the loop ends.
                ResetMixAction(
                    session.mixController,
                    session.mixIsPlaying,
                    session.mixTimelinePositionMs,
                    session.mixPendingSeekMs,
                    session.mixIsSeeking,
                ).invoke()
            }
        }
    }
}

/** The full mixer: header, transport, master and one strip per track. */
@Composable
internal fun ScoreMixerContent(
    scoreId: Int,
    meta: ScoreMixMeta,
    isFavorite: Boolean,
    favoriteEnabled: Boolean,
    onFavoriteToggle: () -> Unit,
    onBack: () -> Unit,
) {
    // Both views build their session in the same way; this one adds the favourite header, the
    // status line, the master strip and the track strips.
    val context = LocalContext.current
    val palette = rememberMixerPalette()
    // A new score or track list gives a new session and controller, with all mixer state starting
    // from defaults.
    val session = remember(scoreId, meta) { ScoreMixSession(meta.tracks) }
    val mixController = session.mixController
    // Keyed on the controller, so the effect is run again for each new session's controller.
    DisposableEffect(mixController) { MixControllerDisposableEffect(mixController) }
    ScoreMixSessionEffects(session, scoreId)

    val trackStates = session.mixTrackStates.value
    val readyCount = trackStates.count { it.isReady }
    // The actions are created once per session. They hold the state holders rather than their
    // values, so they always act on the current state.
    val onPlayPause = remember(session) {
        PlayPauseMixAction(mixController, context, session.mixIsPlaying, session.mixTimelinePositionMs, session.mixPlaybackError)
    }
    val onTrackVolumeChange = remember(session) { MixTrackVolumeAction(mixController, session.mixTrackStates, session.mixMasterVolume) }
    val onToggleMute = remember(session) { MuteTrackToggle(mixController, session.mixTrackStates, session.mixMasterVolume) }
    val onToggleSolo = remember(session) { SoloTrackToggle(mixController, session.mixTrackStates, session.mixMasterVolume) }
    val onSeekChange = remember(session) { MixSeekingChangeAction(session.mixIsSeeking, session.mixPendingSeekMs) }
    val onSeekFinished = remember(session) {
        MixSeekFinishAction(mixController, session.mixPendingSeekMs, session.mixTimelinePositionMs, session.mixIsSeeking)
    }
    // The favourite button's description names the action a tap would take, not the current state.
    val favoriteDescription = stringResource(
        if (isFavorite) R.string.repertoire_remove_favorite else R.string.repertoire_mark_favorite
    )
    // During a seek drag the slider and the time label follow the pending value; otherwise they
    // follow the polled position.
    val seekValue = if (session.mixIsSeeking.value) session.mixPendingSeekMs.value else session.mixTimelinePositionMs.value

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.screenBackground)
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Fixed string keys keep the header, status, transport and master items apart from the
            // track items, which are keyed by track id.
            item(key = "header") {
                PremiumMixHeaderItem(
                    title = meta.title,
                    subtitle = meta.subtitle,
                    isFavorite = isFavorite,
                    favoriteEnabled = favoriteEnabled,
                    favoriteContentDescription = favoriteDescription,
                    onBack = onBack,
                    onFavoriteToggle = onFavoriteToggle,
                    palette = palette,
                )
            }
            item(key = "status") {
                // The first match wins: a playback error, then loading, then no ready track, then
                // playing, and last the ready count. For example, 3 of 4 ready and stopped shows
                // the ready-count text with 3 and 4.
                val status = when {
                    session.mixPlaybackError.value != null -> session.mixPlaybackError.value.orEmpty()
                    session.isPreparing.value -> stringResource(R.string.score_viewer_track_loading)
                    readyCount == 0 -> stringResource(R.string.score_viewer_mix_prepare_error)
                    session.mixIsPlaying.value -> stringResource(R.string.score_viewer_mix_active)
                    else -> stringResource(R.string.score_viewer_mix_tracks_ready, readyCount, trackStates.size)
                }
                Text(
                    status,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (session.mixPlaybackError.value != null || (!session.isPreparing.value && readyCount == 0)) {
                        palette.error
                    } else {
                        palette.mutedText
                    },
                )
            }
            item(key = "transport") {
                TransportSectionItem(
                    isPlaying = session.mixIsPlaying.value,
                    currentTimeLabel = formatMixTime(seekValue),
                    totalTimeLabel = formatMixTime(session.mixDurationMs.value),
                    progressMax = session.mixDurationMs.value,
                    seekValue = seekValue,
                    onSeekBackward = {
                        session.mixTimelinePositionMs.value = mixController.seekBy(-10_000).toFloat()
                    },
                    onPlayPause = onPlayPause,
                    onSeekForward = {
                        session.mixTimelinePositionMs.value = mixController.seekBy(10_000).toFloat()
                    },
                    onSeekChange = onSeekChange,
                    onSeekFinished = onSeekFinished,
                    palette = palette,
                )
            }
            item(key = "master") {
                MasterStripItem(
                    masterVolume = session.mixMasterVolume.value,
                    onMasterVolumeChange = { volume ->
                        session.mixMasterVolume.value = volume
                        mixController.updateMix(session.mixTrackStates.value, volume)
                    },
                    palette = palette,
                )
            }
            // Rows are keyed by track id, which toScoreMixMetaOrNull keeps unique, so strips keep
            // their state when the list is replaced.
            items(
                count = trackStates.size,
                key = TrackItemKey(TrackIdSelector, trackStates),
                contentType = TrackItemContentType(NullTrackContentType, trackStates),
                itemContent = TrackItemContent(trackStates, onTrackVolumeChange, onToggleMute, onToggleSolo, palette),
            )
        }
    }
}

/**
 * The mini mixer over the PDF: a dock that can be dragged anywhere on the screen and expanded to
 * show one row per track.
 */
@Composable
internal fun PremiumMiniMixDock(
    scoreId: Int,
    meta: ScoreMixMeta,
    modifier: Modifier = Modifier,
) {
    // It builds its own session, independent of the full mixer's, so the two never share players
    // or state.
    val context = LocalContext.current
    val session = remember(scoreId, meta) { ScoreMixSession(meta.tracks) }
    val mixController = session.mixController
    // Keyed on the controller, so each new session's controller gets its own effect.
    DisposableEffect(mixController) { MixControllerDisposable(mixController) }
    ScoreMixSessionEffects(session, scoreId)
    // Not keyed on the session, so the expanded state survives a change of score or tracks.
    val isMiniMixExpanded = remember { miniMixExpandedState() }
    // Null until a placement is stored; until then the dock sits at the fallback corner.
    val dockOffset = remember { mutableStateOf<Offset?>(null) }
    val onPlayPause = remember(session) {
        PlayPauseMixAction(mixController, context, session.mixIsPlaying, session.mixTimelinePositionMs, session.mixPlaybackError)
    }
    val onTrackVolumeChange = remember(session) { MixTrackVolumeAction(mixController, session.mixTrackStates, session.mixMasterVolume) }
    val onToggleMute = remember(session) { MuteTrackToggle(mixController, session.mixTrackStates, session.mixMasterVolume) }
    val onToggleSolo = remember(session) { SoloTrackToggle(mixController, session.mixTrackStates, session.mixMasterVolume) }
    val trackStates = session.mixTrackStates.value
    val readyCount = trackStates.count { it.isReady }
    val dockLabel = stringResource(R.string.score_viewer_mini_mixer_label)

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        val fabSizePx = with(density) { 64.dp.toPx() }
        val marginPx = with(density) { 12.dp.toPx() }
        // Expanding widens the dock. Since the width enters the bounds, the effect below runs
        // again and can move the dock inward.
        val dockWidth = if (isMiniMixExpanded.value) 300.dp else 232.dp
        val dockWidthPx = with(density) { dockWidth.toPx() }
        // Bottom-right corner, with a larger gap at the bottom. For example, at density 3 with
        // width 1080 px and height 2000 px and an expanded dock: the dock is 900 px, the margin is
        // 36 px and the fab is 192 px, so the fallback is x = 1080 − 900 − 36 = 144 and y = 2000 −
        // 192 − 288 = 1520.
        val fallbackOffset = Offset(widthPx - dockWidthPx - marginPx, heightPx - fabSizePx - marginPx * 8)
        // Runs again when the screen or dock width changes, so a stored offset is brought back
        // within the new bounds.
        LaunchedEffect(widthPx, heightPx, dockWidthPx) {
            // The width handed on is widthPx − dockWidthPx + fabSizePx. A right bound of width −
            // fab − margin, as in clampMiniMixerOffset, then lands at widthPx − dockWidthPx −
            // marginPx. Continuing the example, 1080 − 900 + 192 = 372, and 372 − 192 − 36 = 144,
            // so the whole dock stays on screen.
            updatePremiumMiniMixDock(widthPx - dockWidthPx + fabSizePx, heightPx, fallbackOffset, fabSizePx, marginPx, dockOffset)
        }
        // Read in the offset lambda, so moving the dock changes only placement, not the layout of
        // its content.
        val current = dockOffset.value ?: fallbackOffset
        Surface(
            modifier = Modifier
                .offset { IntOffset(current.x.roundToInt(), current.y.roundToInt()) }
                .width(dockWidth),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            shadowElevation = 8.dp,
        ) {
            Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only this handle starts a drag, so the buttons and faders inside the dock
                    // still get their own touches.
                    Icon(
                        Icons.Filled.DragIndicator,
                        contentDescription = dockLabel,
                        modifier = Modifier
                            .size(36.dp)
                            .padding(6.dp)
                            .pointerInput(widthPx, heightPx, dockWidthPx) {
                                detectPremiumMiniMixDrag(
                                    currentOffset = fallbackOffset,
                                    widthPx = widthPx - dockWidthPx + fabSizePx,
                                    heightPx = heightPx,
                                    fabSizePx = fabSizePx,
                                    marginPx = marginPx,
                                    dockOffset = dockOffset,
                                )
                            },
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Play stays disabled until the players are prepared.
                    IconButton(onClick = onPlayPause, enabled = !session.isPreparing.value) {
                        MiniMixPlayPauseIcon(session.mixIsPlaying.value).invoke()
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    TextButton(onClick = ToggleMiniMixAction(isMiniMixExpanded)) {
                        with(MiniMixExpandLabel(isMiniMixExpanded.value)) { invoke() }
                    }
                }
                // Expanded: a status line and a scrollable track list. Collapsed: only a track
                // count.
                if (isMiniMixExpanded.value) {
                    // A playback error replaces the status; the order then matches the full mixer,
                    // except that this line has no separate no-ready-track message.
                    Text(
                        session.mixPlaybackError.value ?: when {
                            session.isPreparing.value -> stringResource(R.string.score_viewer_track_loading)
                            session.mixIsPlaying.value -> stringResource(R.string.score_viewer_mini_mix_active)
                            else -> stringResource(R.string.score_viewer_mini_mix_ready, readyCount, trackStates.size)
                        },
                        modifier = Modifier.padding(horizontal = 8.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The height is capped, so a score with many tracks scrolls inside the dock
                    // instead of growing off screen.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 280.dp)
                            .padding(horizontal = 8.dp),
                    ) {
                        with(MiniMixTrackList(trackStates, onTrackVolumeChange, onToggleMute, onToggleSolo)) { invoke() }
                    }
                } else {
                    Text(
                        stringResource(R.string.score_viewer_mini_mix_tracks, trackStates.size),
                        modifier = Modifier.padding(start = 12.dp, bottom = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
