/*
 * Keeps score annotations per page in normalized coordinates and stores them as JSON on the
 * device. Touch positions come in through normalizePoint and go out through denormalizePoint, so
 * hit tests run in pixels of the current canvas. A long-press delete and undo both build a
 * PendingAnnotationDelete, which removeAnnotation applies to an immutable page map; it returns the
 * same map when nothing changes. loadAnnotations and saveCurrentAnnotations move that map to and
 * from one file per owner and score on the IO dispatcher. They go through encodeAnnotations and
 * decodeAnnotations, which share one layout tagged version 1.
 */
package com.quatetra.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import com.quatetra.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.hypot

/**
 * A point on a page, normalized to 0..1 of the page's width and height, so annotations keep their
 * place at any zoom or screen size.
 */
data class AnnotationPoint(val x: Float, val y: Float)

/**
 * A size below 1 is raised to 1, so a canvas not yet measured does not divide by zero. Results are
 * clamped so a drag past the edge stays on the page. Example: x 300 on a 200 px wide canvas gives
 * 1.0.
 */
internal fun normalizePoint(offset: Offset, size: IntSize): AnnotationPoint =
    AnnotationPoint(
        x = (offset.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f),
        y = (offset.y / size.height.coerceAtLeast(1)).coerceIn(0f, 1f),
    )

internal fun denormalizePoint(point: AnnotationPoint, size: Size): Offset =
    Offset(point.x * size.width, point.y * size.height)

/** How close (in pixels) a long press must land to a note or a stroke to pick it. */
private const val ANNOTATION_HIT_RADIUS_PX = 36f

/**
 * The annotation under a long press: the newest note near the point, else the newest stroke that
 * passes near it; null when nothing is there.
 */
internal fun resolveAnnotationDeleteTarget(
    pageAnnotations: PageAnnotations,
    pageNumber: Int,
    point: AnnotationPoint,
    canvasSize: IntSize,
): PendingAnnotationDelete? {
    // Hit testing runs in pixels, so the radius covers the same screen distance whatever the page
    // size.
    val size = Size(canvasSize.width.toFloat(), canvasSize.height.toFloat())
    val target = denormalizePoint(point, size)
    pageAnnotations.notes.lastOrNull { note ->
        val at = denormalizePoint(AnnotationPoint(note.x, note.y), size)
        hypot(at.x - target.x, at.y - target.y) <= ANNOTATION_HIT_RADIUS_PX
    }?.let { note ->
        return PendingAnnotationDelete(pageNumber, AnnotationDeleteKind.NOTE, note.id, note.text)
    }
    // A one-point stroke is tested as a dot. Longer strokes are tested by distance to each
    // consecutive segment, so a press between two sampled points still hits. A stroke with no
    // points never matches.
    pageAnnotations.strokes.lastOrNull { stroke ->
        val points = stroke.points.map { denormalizePoint(it, size) }
        // An underline is drawn from its first to its last point only.
        val drawn = if (stroke.tool == PdfTool.UNDERLINE && points.size >= 2) listOf(points.first(), points.last()) else points
        // && binds tighter than ||, so the dot test applies only to one-point strokes.
        drawn.size == 1 && hypot(drawn[0].x - target.x, drawn[0].y - target.y) <= ANNOTATION_HIT_RADIUS_PX ||
            drawn.zipWithNext().any { (a, b) -> distanceToSegment(target, a, b) <= ANNOTATION_HIT_RADIUS_PX }
    }?.let { stroke ->
        return PendingAnnotationDelete(pageNumber, AnnotationDeleteKind.STROKE, stroke.id, "")
    }
    return null
}

/**
 * Projects p onto segment ab, clamps t to 0..1 so the nearest point stays on the segment, and
 * returns the distance to that point. Example: a (0,0), b (10,0), p (15,5) gives t 1.5, clamped to
 * 1, and a distance of about 7.07 from (10,0).
 */
private fun distanceToSegment(p: Offset, a: Offset, b: Offset): Float {
    val dx = b.x - a.x
    val dy = b.y - a.y
    val lengthSquared = dx * dx + dy * dy
    // A zero-length segment would divide by zero, so the distance to its single point is used
    // instead.
    if (lengthSquared == 0f) return hypot(p.x - a.x, p.y - a.y)
    val t = (((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared).coerceIn(0f, 1f)
    return hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy))
}

/** The annotations without the one the delete names; a page left empty is dropped. */
internal fun removeAnnotation(
    annotations: Map<Int, PageAnnotations>,
    target: PendingAnnotationDelete,
): Map<Int, PageAnnotations> {
    // A page that is not in the map leaves the input map unchanged.
    val page = annotations[target.pageNumber] ?: return annotations
    val updated = when (target.kind) {
        AnnotationDeleteKind.NOTE -> page.copy(notes = page.notes.filterNot { it.id == target.annotationId })
        AnnotationDeleteKind.STROKE -> page.copy(strokes = page.strokes.filterNot { it.id == target.annotationId })
    }
    // PageAnnotations compares by value, so an id not found on the page leaves it equal, and the
    // original map is returned.
    if (updated == page) return annotations
    // Works on a copy, so the input map is never modified.
    return annotations.toMutableMap().apply {
        if (updated.strokes.isEmpty() && updated.notes.isEmpty()) remove(target.pageNumber) else put(target.pageNumber, updated)
    }
}

/**
 * Undo: drops the annotation added last. Each page keeps its strokes and notes in the order they
 * were added; the ids do not carry time, so the last page touched is not known, and the last page
 * with annotations loses its newest note, or else its newest stroke.
 */
internal fun removeLastAnnotation(annotations: Map<Int, PageAnnotations>): Map<Int, PageAnnotations> {
    // Picks the highest page number that still has a stroke or a note. An empty map, or one
    // holding only empty pages, is returned as is.
    val pageNumber = annotations.keys.filter { key ->
        annotations[key]?.let { it.strokes.isNotEmpty() || it.notes.isNotEmpty() } == true
    }.maxOrNull() ?: return annotations
    val page = annotations.getValue(pageNumber)
    // If the page has no notes, it was picked for having strokes, so last() finds one. Example:
    // page 3 with strokes s1 and s2 and note n1 loses n1 first, then s2 on the next undo.
    val target = page.notes.lastOrNull()?.let { PendingAnnotationDelete(pageNumber, AnnotationDeleteKind.NOTE, it.id, it.text) }
        ?: PendingAnnotationDelete(pageNumber, AnnotationDeleteKind.STROKE, page.strokes.last().id, "")
    return removeAnnotation(annotations, target)
}

/** Annotations live on the device only, one file per user and score. */
private fun annotationsFile(context: Context, ownerId: Int, scoreId: Int): File =
    File(File(context.filesDir, "score_annotations"), "user_${ownerId}_score_$scoreId.json")

internal suspend fun loadAnnotations(context: Context, ownerId: Int, scoreId: Int): Map<Int, PageAnnotations> =
    withContext(Dispatchers.IO) {
        val file = annotationsFile(context, ownerId, scoreId)
        // No file means the score has never been annotated by this owner, which loads as an empty
        // map.
        if (!file.exists()) return@withContext emptyMap()
        // A damaged file reads as no annotations rather than blocking the score.
        runCatching { decodeAnnotations(JSONObject(file.readText())) }.getOrDefault(emptyMap())
    }

/**
 * Writes the annotations of the score for this user, then marks them saved and tells so; a failed
 * write keeps the unsaved flag and shows the reason.
 */
internal suspend fun saveCurrentAnnotations(
    context: Context,
    annotationOwnerId: Int,
    scoreId: Int,
    annotations: MutableState<Map<Int, PageAnnotations>>,
    hasUnsavedChanges: MutableState<Boolean>,
    feedbackMessage: MutableState<String?>,
) {
    // Captured before the thread switch, so the file receives the map as it was at call time.
    val snapshot = annotations.value
    runCatching {
        withContext(Dispatchers.IO) {
            val file = annotationsFile(context, annotationOwnerId, scoreId)
            file.parentFile?.mkdirs()
            // An empty map deletes the file instead of writing an empty document, so a later load
            // sees no file.
            if (snapshot.isEmpty()) {
                file.delete()
            } else {
                file.writeText(encodeAnnotations(snapshot).toString())
            }
        }
    }.onSuccess {
        hasUnsavedChanges.value = false
        feedbackMessage.value = viewerText(context, R.string.score_viewer_annotations_saved)
    }.onFailure { error ->
        feedbackMessage.value = error.message ?: viewerText(context, R.string.score_viewer_load_error)
    }
}

/**
 * Writes
 * {"version":1,"pages":{"<page>":{"strokes":[{"id","tool","points":[[x,y],…]}],"notes":[{"id","x","y","text"}]}}}.
 * The tool is stored by its enum name, and page numbers become string keys because JSON object
 * keys are strings.
 */
private fun encodeAnnotations(annotations: Map<Int, PageAnnotations>): JSONObject {
    val pages = JSONObject()
    annotations.forEach { (pageNumber, page) ->
        val strokes = JSONArray()
        page.strokes.forEach { stroke ->
            val points = JSONArray()
            stroke.points.forEach { points.put(JSONArray().put(it.x.toDouble()).put(it.y.toDouble())) }
            strokes.put(JSONObject().put("id", stroke.id).put("tool", stroke.tool.name).put("points", points))
        }
        val notes = JSONArray()
        page.notes.forEach { note ->
            notes.put(JSONObject().put("id", note.id).put("x", note.x.toDouble()).put("y", note.y.toDouble()).put("text", note.text))
        }
        pages.put(pageNumber.toString(), JSONObject().put("strokes", strokes).put("notes", notes))
    }
    return JSONObject().put("version", 1).put("pages", pages)
}

/**
 * Skips pages whose key is not an integer and strokes whose tool name matches no PdfTool. Any
 * other missing or mistyped field throws, which loadAnnotations turns into an empty map for the
 * whole file.
 */
private fun decodeAnnotations(root: JSONObject): Map<Int, PageAnnotations> {
    val pages = root.optJSONObject("pages") ?: return emptyMap()
    // linkedMapOf keeps pages in the order the parsed JSON yields them.
    val result = linkedMapOf<Int, PageAnnotations>()
    pages.keys().forEach { key ->
        val pageNumber = key.toIntOrNull() ?: return@forEach
        val page = pages.getJSONObject(key)
        val strokesJson = page.optJSONArray("strokes") ?: JSONArray()
        val strokes = (0 until strokesJson.length()).mapNotNull { index ->
            val stroke = strokesJson.getJSONObject(index)
            val tool = runCatching { PdfTool.valueOf(stroke.getString("tool")) }.getOrNull() ?: return@mapNotNull null
            val pointsJson = stroke.getJSONArray("points")
            AnnotationStroke(
                id = stroke.getString("id"),
                tool = tool,
                points = (0 until pointsJson.length()).map { pointIndex ->
                    val point = pointsJson.getJSONArray(pointIndex)
                    AnnotationPoint(point.getDouble(0).toFloat(), point.getDouble(1).toFloat())
                },
            )
        }
        val notesJson = page.optJSONArray("notes") ?: JSONArray()
        val notes = (0 until notesJson.length()).map { index ->
            val note = notesJson.getJSONObject(index)
            AnnotationNote(
                id = note.getString("id"),
                x = note.getDouble("x").toFloat(),
                y = note.getDouble("y").toFloat(),
                text = note.getString("text"),
            )
        }
        // Pages with neither strokes nor notes are left out, as removeAnnotation also drops them.
        if (strokes.isNotEmpty() || notes.isNotEmpty()) result[pageNumber] = PageAnnotations(strokes, notes)
    }
    return result
}
