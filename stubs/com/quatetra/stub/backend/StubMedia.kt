// Stand-in for the app's REST backend, which can't be had here: the files it serves (score PDFs,
// rehearsal audio, attendance QR images) are generated in code, never read from disk.
package com.quatetra.stub.backend

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

internal object StubMedia {

    /**
     * An A4 PDF of [pages] pages written by hand: the title and composer on the first, four empty
     * five-line staves on each, and the page number in the footer. The xref table holds the real
     * byte offset of every object, so strict readers (Android's PdfRenderer) open it.
     */
    fun scorePdf(title: String, composer: String, footer: String, pages: Int = 2): ByteArray {
        val contents = (1..pages).map { pageNumber ->
            buildString {
                if (pageNumber == 1) {
                    append("BT /F1 22 Tf 72 770 Td (").append(pdfText(title)).append(") Tj ET\n")
                    append("BT /F1 13 Tf 72 748 Td (").append(pdfText(composer)).append(") Tj ET\n")
                }
                append("0.6 w\n")
                for (staff in 0 until 4) {
                    val top = 690 - staff * 150
                    for (line in 0 until 5) {
                        val y = top - line * 8
                        append("72 ").append(y).append(" m 523 ").append(y).append(" l S\n")
                    }
                    // A bar line every quarter of the staff width.
                    for (bar in 0..4) {
                        val x = 72 + bar * 112.75
                        append(String.format(java.util.Locale.ROOT, "%.2f %d m %.2f %d l S\n", x, top, x, top - 32))
                    }
                }
                append("BT /F1 9 Tf 72 40 Td (").append(pdfText("$footer - $pageNumber/$pages")).append(") Tj ET\n")
            }.toByteArray(Charsets.ISO_8859_1)
        }
        // Objects: 1 catalog, 2 page tree, 3 font, then a page and its content stream per page.
        val pageObject = { index: Int -> 4 + index * 2 }
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun write(text: String) = out.write(text.toByteArray(Charsets.ISO_8859_1))
        write("%PDF-1.4\n")
        // A comment line with high bytes tells transfer tools the file is binary.
        out.write(byteArrayOf('%'.code.toByte(), 0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), '\n'.code.toByte()))
        val kids = (0 until pages).joinToString(" ") { "${pageObject(it)} 0 R" }
        listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [$kids] /Count $pages >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        ).forEachIndexed { index, body ->
            offsets += out.size()
            write("${index + 1} 0 obj\n$body\nendobj\n")
        }
        contents.forEachIndexed { index, content ->
            offsets += out.size()
            write(
                "${pageObject(index)} 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] " +
                    "/Resources << /Font << /F1 3 0 R >> >> /Contents ${pageObject(index) + 1} 0 R >>\nendobj\n"
            )
            offsets += out.size()
            write("${pageObject(index) + 1} 0 obj\n<< /Length ${content.size} >>\nstream\n")
            out.write(content)
            write("\nendstream\nendobj\n")
        }
        val xrefOffset = out.size()
        write("xref\n0 ${offsets.size + 1}\n")
        // Every xref entry is exactly 20 bytes, the end-of-line included.
        write("0000000000 65535 f \n")
        offsets.forEach { write(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", it)) }
        write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xrefOffset\n%%EOF\n")
        return out.toByteArray()
    }

    private fun pdfText(value: String): String = buildString {
        value.forEach { ch ->
            when {
                ch == '(' || ch == ')' || ch == '\\' -> append('\\').append(ch)
                ch.code in 32..126 || ch.code in 160..255 -> append(ch)
                else -> append('?')
            }
        }
    }

    /**
     * One second of a sine tone, 16-bit mono PCM WAV at 22 050 Hz, with 20 ms fades so players
     * do not click at the edges.
     */
    fun sineWav(frequencyHz: Double, seconds: Double = 1.0, sampleRate: Int = 22_050): ByteArray {
        val samples = (seconds * sampleRate).toInt()
        val dataSize = samples * 2
        val buffer = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray(Charsets.US_ASCII))
        buffer.putInt(36 + dataSize)
        buffer.put("WAVE".toByteArray(Charsets.US_ASCII))
        buffer.put("fmt ".toByteArray(Charsets.US_ASCII))
        buffer.putInt(16)
        buffer.putShort(1) // PCM
        buffer.putShort(1) // mono
        buffer.putInt(sampleRate)
        buffer.putInt(sampleRate * 2) // byte rate
        buffer.putShort(2) // block align
        buffer.putShort(16) // bits per sample
        buffer.put("data".toByteArray(Charsets.US_ASCII))
        buffer.putInt(dataSize)
        val fade = (0.02 * sampleRate).toInt().coerceAtLeast(1)
        for (i in 0 until samples) {
            val envelope = min(1.0, min(i.toDouble() / fade, (samples - 1 - i).toDouble() / fade))
            val value = sin(2.0 * PI * frequencyHz * i / sampleRate) * 0.3 * envelope
            buffer.putShort((value * Short.MAX_VALUE).toInt().toShort())
        }
        return buffer.array()
    }

    /**
     * A PNG that looks like a QR code (three finder squares, data cells taken from a SHA-256 of the
     * payload) so the QR screen has an image to show. It is not a decodable QR code.
     */
    fun qrLikePng(payload: String): ByteArray {
        val modules = 29
        val scale = 8
        val quiet = 4
        val size = (modules + quiet * 2) * scale
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, 0xFFFFFF)
        val digest = MessageDigest.getInstance("SHA-256")
        var seed = digest.digest(payload.toByteArray(Charsets.UTF_8))
        val bits = ArrayList<Boolean>()
        while (bits.size < modules * modules) {
            seed.forEach { byte -> for (bit in 7 downTo 0) bits += ((byte.toInt() shr bit) and 1) == 1 }
            seed = digest.digest(seed)
        }
        fun inFinder(r: Int, c: Int): Boolean =
            (r < 8 && c < 8) || (r < 8 && c >= modules - 8) || (r >= modules - 8 && c < 8)
        fun finderDark(r: Int, c: Int): Boolean {
            val rr = if (r >= modules - 8) r - (modules - 7) else r
            val cc = if (c >= modules - 8) c - (modules - 7) else c
            if (rr !in 0..6 || cc !in 0..6) return false
            return rr == 0 || rr == 6 || cc == 0 || cc == 6 || (rr in 2..4 && cc in 2..4)
        }
        for (r in 0 until modules) {
            for (c in 0 until modules) {
                val dark = if (inFinder(r, c)) finderDark(r, c) else bits[r * modules + c]
                if (!dark) continue
                for (dx in 0 until scale) for (dy in 0 until scale) {
                    image.setRGB((c + quiet) * scale + dx, (r + quiet) * scale + dy, 0x000000)
                }
            }
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }
}
