package com.quatetra.app.screens

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class AnnotationsDeferredLoader(
    private val context: Context,
    private val annotationOwnerId: Int,
    private val scoreId: Int,
) : suspend (CoroutineScope) -> Map<Int, PageAnnotations> {
    /**
     * A function type with the scope as its parameter is assignable to async's block type, so an
     * instance can be passed straight to async.
     */
    override suspend fun invoke(scope: CoroutineScope): Map<Int, PageAnnotations> {
        return loadAnnotations(context, annotationOwnerId, scoreId)
    }
}
