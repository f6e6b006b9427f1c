/*
 * Decodes image bytes, reads the JPEG orientation tag straight from the raw marker segments, and
 * re-encodes the image as a downscaled, upright JPEG. The slider helpers turn an original long
 * edge into a range of selectable edges and derive a JPEG quality from the chosen edge.
 * shouldKeepOriginal and targetSize decide whether to shrink an image and by how much. In
 * optimizeJpeg the data goes decode, then targetSize, then scale or flatten to RGB, then rotate by
 * the EXIF orientation, then encodeJpeg. The object holds only constants, so its methods share no
 * mutable state.
 */
package com.alsafen.desktop.ledger

import java.awt.Image
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.stream.MemoryCacheImageOutputStream
import kotlin.math.roundToInt

// EXIF-aware image compression for desktop attachments. The JPEG orientation is
// parsed here directly, without an EXIF library.

object DesktopAttachmentOptimizer {
    const val MAX_LONG_EDGE: Int = 2560
    const val MIN_LONG_EDGE: Int = 1280
    const val JPEG_QUALITY: Int = 88
    const val SKIP_UNDER_BYTES: Long = 500_000L

    data class SliderSettings(val maxLongEdge: Int, val quality: Int)

    /** Pixel bounds after applying the EXIF rotation. */
    fun readBounds(bytes: ByteArray): Pair<Int, Int>? {
        /**
         * Returns the displayed size, so a 4000x3000 JPEG with orientation 6 reports 3000 to 4000.
         */
        val img = decode(bytes) ?: return null
        val deg = rotationDegrees(exifOrientation(bytes))
        return if (deg == 90 || deg == 270) img.height to img.width else img.width to img.height
    }

    fun rotationDegrees(orientation: Int): Int = when (orientation) {
        // The mirrored orientations 2, 4, 5 and 7 fall to 0, so they are neither rotated nor
        // flipped.
        3 -> 180; 6 -> 90; 8 -> 270; else -> 0
    }

    /** JPEG EXIF orientation 1..8 (1 = none). Parses APP1/Exif ourselves. */
    fun exifOrientation(bytes: ByteArray): Int {
        // Any input that does not start with the SOI bytes FF D8 counts as unrotated.
        if (bytes.size < 4 || unsignedByte(bytes, 0) != 0xFF || unsignedByte(bytes, 1) != 0xD8) return 1
        var i = 2
        while (i + 4 <= bytes.size) {
            if (unsignedByte(bytes, i) != 0xFF) return 1
            val marker = unsignedByte(bytes, i + 1)
            // The loop stops at EOI or at the start of scan data, because APP1 comes before the
            // scan.
            if (marker == 0xD9 || marker == 0xDA) return 1
            val len = (unsignedByte(bytes, i + 2) shl 8) or unsignedByte(bytes, i + 3)
            // The length counts its own two bytes, so a value under 2 would stop i from moving
            // forward.
            if (len < 2) return 1
            // The TIFF header starts after "Exif" and its two padding bytes, at i + 10. The
            // segment ends at i + 2 + len.
            if (marker == 0xE1 && i + 10 <= bytes.size && String(bytes, i + 4, 4, Charsets.ISO_8859_1) == "Exif") {
                // A read past the array end throws here, and the result falls back to 1.
                return runCatching { readTiffOrientation(bytes, i + 10, i + 2 + len) }.getOrDefault(1)
            }
            i += 2 + len
        }
        return 1
    }

    private fun readTiffOrientation(b: ByteArray, tiff: Int, end: Int): Int {
        // "II" means little-endian. Any other byte is read as big-endian.
        val little = b[tiff] == 'I'.code.toByte()
        // The IFD0 offset is relative to the start of the TIFF header.
        val ifd = tiff + readUInt32(little, b, tiff + 4)
        if (ifd + 2 > end) return 1
        val count = readUInt16(b, little, ifd)
        for (k in 0 until count) {
            // Each IFD entry is 12 bytes: tag, type, count, then a value field. The short
            // orientation value sits in the first two bytes of that field.
            val e = ifd + 2 + k * 12
            // Entries that would cross the segment end stop the scan.
            if (e + 12 > end) break
            if (readUInt16(b, little, e) == 0x0112) return readUInt16(b, little, e + 8)
        }
        return 1
    }

    private fun rotate(src: BufferedImage, degrees: Int): BufferedImage {
        if (degrees == 0) return src
        val swap = degrees == 90 || degrees == 270
        val w = if (swap) src.height else src.width
        val h = if (swap) src.width else src.height
        // The output is always opaque RGB, even when the image is not resized.
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        val t = AffineTransform()
        when (degrees) {
            // A pixel at (x, y) lands at (w - y, x), which is a clockwise quarter turn.
            90 -> { t.translate(w.toDouble(), 0.0); t.rotate(Math.PI / 2) }
            180 -> { t.translate(w.toDouble(), h.toDouble()); t.rotate(Math.PI) }
            270 -> { t.translate(0.0, h.toDouble()); t.rotate(-Math.PI / 2) }
        }
        g.drawImage(src, t, null)
        g.dispose()
        return out
    }

    fun sliderRange(originalLongest: Int): ClosedFloatingPointRange<Float> {
        // For a 4000 long edge this gives 1280..4000. For 800 it gives 800..800. For 300 it gives
        // 640..640, so small images can move the slider above their own size.
        val minE = minOf(MIN_LONG_EDGE, originalLongest.coerceAtLeast(640)).toFloat()
        val maxE = originalLongest.toFloat().coerceAtLeast(minE)
        return minE..maxE
    }

    fun defaultSliderEdge(originalLongest: Int): Float {
        val range = sliderRange(originalLongest)
        // A 4000 edge defaults to 2560. An 800 edge defaults to 800.
        return MAX_LONG_EDGE.toFloat().coerceIn(range.start, range.endInclusive)
    }

    fun settingsForEdge(maxLongEdge: Int, originalLongest: Int): SliderSettings {
        val range = sliderRange(originalLongest)
        // Subtracting the Float range start from this Int yields a Float ratio t between 0 and 1.
        val edge = maxLongEdge.coerceIn(range.start.toInt(), range.endInclusive.toInt())
        val t = if (range.endInclusive == range.start) 1f
        else (edge - range.start) / (range.endInclusive - range.start)
        // With the range 1280..4000 and an edge of 2560, t is about 0.47, so the quality is 82. A
        // single-point range gives 92.
        val quality = (74 + (t * 18f)).roundToInt().coerceIn(74, 92)
        return SliderSettings(edge, quality)
    }

    /** Keep when the size is unknown, or the image is within MAX_LONG_EDGE and at most SKIP_UNDER_BYTES. */
    fun shouldKeepOriginal(width: Int, height: Int, originalSizeBytes: Long): Boolean {
        if (width <= 0 || height <= 0) return true
        // A size of 0 bytes is outside 1..SKIP_UNDER_BYTES, so the image is not kept.
        return maxOf(width, height) <= MAX_LONG_EDGE && originalSizeBytes in 1..SKIP_UNDER_BYTES
    }

    fun targetSize(width: Int, height: Int, maxLongEdge: Int = MAX_LONG_EDGE): Pair<Int, Int> {
        val longest = maxOf(width, height)
        if (longest <= maxLongEdge || longest <= 0) return width to height
        // With 4000x3000 and a cap of 2560 the scale is 0.64, which gives 2560x1920.
        val scale = maxLongEdge.toFloat() / longest.toFloat()
        val scaledW = (width * scale).roundToInt().coerceAtLeast(1)
        val scaledH = (height * scale).roundToInt().coerceAtLeast(1)
        return scaledW to scaledH
    }

    fun optimizeJpeg(
        source: ByteArray,
        maxLongEdge: Int,
        quality: Int,
    ): ByteArray? {
        val src = decode(source) ?: return null
        // The size comes from the pixels before rotation, which is fine because rotation does not
        // change the long edge.
        val (tw, th) = targetSize(src.width, src.height, maxLongEdge)
        // Resize only when over the cap; then bake the EXIF orientation into
        // the pixels.
        val scaled = if (tw != src.width || th != src.height) {
            val tmp = src.getScaledInstance(tw, th, Image.SCALE_SMOOTH)
            BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB).also { out ->
                val g = out.createGraphics(); g.drawImage(tmp, 0, 0, null); g.dispose()
            }
        } else if (src.type != BufferedImage.TYPE_INT_RGB) {
            // No resize needed, but flatten ARGB/etc to an opaque RGB raster so
            // the JPEG writer doesn't fail on an alpha channel.
            BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB).also { out ->
                val g = out.createGraphics(); g.drawImage(src, 0, 0, null); g.dispose()
            }
        } else {
            src
        }
        // Rotation runs after scaling, so it turns the smaller raster.
        val upright = rotate(scaled, rotationDegrees(exifOrientation(source)))
        // The slider's 74..92 fits inside this 60..95 clamp.
        return encodeJpeg(upright, quality.coerceIn(60, 95))
    }

    fun decode(bytes: ByteArray): BufferedImage? = runCatching {
        // An exception becomes null here, the same as when no ImageIO reader accepts the bytes.
        ImageIO.read(ByteArrayInputStream(bytes))
    }.getOrNull()

    private fun encodeJpeg(image: BufferedImage, quality: Int): ByteArray? {
        val writers = ImageIO.getImageWritersByFormatName("jpg")
        if (!writers.hasNext()) return null
        // Only the first registered JPEG writer is used, and it is disposed in the finally block.
        val writer = writers.next()
        return try {
            val baos = ByteArrayOutputStream()
            // The baos bytes are read only after use closes the stream, which flushes the cache
            // into baos.
            MemoryCacheImageOutputStream(baos).use { ios ->
                writer.setOutput(ios)
                val param = writer.defaultWriteParam
                if (param.canWriteCompressed()) {
                    param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                    // The writer takes quality on a 0..1 scale, so a quality of 88 becomes 0.88.
                    param.compressionQuality = quality / 100f
                }
                writer.write(null, IIOImage(image, null, null), param)
            }
            baos.toByteArray().takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        } finally {
            writer.dispose()
        }
    }

    /**
     * Kotlin bytes are signed, so the mask turns 0xE1, stored as -31, back into 225.
     */
    private fun unsignedByte(bytes: ByteArray, i: Int): Int = bytes[i].toInt() and 0xFF
    private fun readUInt16(b: ByteArray, little: Boolean, p: Int): Int {
        val a = b[p].toInt() and 0xFF
        val c = b[p + 1].toInt() and 0xFF
        return if (little) a or (c shl 8) else (a shl 8) or c
    }
    private fun readUInt32(little: Boolean, b: ByteArray, p: Int): Int =
        if (little) readUInt16(b, little, p) or (readUInt16(b, little, p + 2) shl 16)
        else (readUInt16(b, little, p) shl 16) or readUInt16(b, little, p + 2)
}
