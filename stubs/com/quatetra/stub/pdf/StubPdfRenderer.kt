// Stand-in for android.graphics.pdf.PdfRenderer under Robolectric, which can't render here: the
// platform renderer is native (pdfium) and Robolectric has no shadow for it, so its constructor fails.
// These shadows answer what the score viewer asks of it: the page count and each page's size in
// points, read from the PDF's own page tree and MediaBox, and a render that paints the page white
// (no page content is drawn). A test turns them on with
// @Config(shadows = [StubPdfRenderer::class, StubPdfRendererPage::class]). The descriptor the app
// hands over is read, never closed: closing one fails under Robolectric on Java 17 without
// --add-opens java.base/java.io.
package com.quatetra.stub.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.io.IOException

@Implements(PdfRenderer::class)
class StubPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer

    /** Width and height in points (1/72 inch) of each page, in order. */
    internal var pageSizes: List<Pair<Int, Int>> = emptyList()
        private set

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("not a PDF")
        val count = Regex("/Type\\s*/Page(?![a-zA-Z])").findAll(text).count()
        val box = Regex("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*]").find(text)
        val width = box?.let { (it.groupValues[3].toFloat() - it.groupValues[1].toFloat()).toInt() } ?: 595
        val height = box?.let { (it.groupValues[4].toFloat() - it.groupValues[2].toFloat()).toInt() } ?: 842
        // Every page gets the first MediaBox found, or 595 by 842 if there is none, whereas the
        // platform renderer gives each page its own size.
        pageSizes = List(count) { width to height }
    }

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor, params: LoadParams?) = __constructor__(input)

    @Implementation
    fun getPageCount(): Int = pageSizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        // A second page can be opened while one is still open, whereas the platform renderer
        // throws IllegalStateException in that case.
        if (index !in pageSizes.indices) throw IllegalArgumentException("Invalid page index")
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    /**
     * Does nothing, so the renderer stays usable afterwards, whereas the platform one throws
     * IllegalStateException when used after close.
     */
    @Implementation
    fun close() = Unit

    @Implementation
    protected fun finalize() = Unit
}

@Implements(PdfRenderer.Page::class)
class StubPdfRendererPage {
    private var index = 0
    private var size = 595 to 842

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.index = index
        size = Shadow.extract<StubPdfRenderer>(renderer).pageSizes[index]
    }

    @Implementation
    fun getIndex(): Int = index

    @Implementation
    fun getWidth(): Int = size.first

    @Implementation
    fun getHeight(): Int = size.second

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        destination.eraseColor(Color.WHITE)
    }

    @Implementation
    fun close() = Unit

    @Implementation
    protected fun finalize() = Unit
}
