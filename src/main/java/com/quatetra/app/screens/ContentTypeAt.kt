package com.quatetra.app.screens

import com.quatetra.app.network.RepertoireItem

/** Tipo de contenido del ítem en la posición dada, para LazyList. */
internal class ContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<RepertoireItem>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; the type is computed from the item itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
