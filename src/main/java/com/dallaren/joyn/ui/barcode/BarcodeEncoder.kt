/*
 * Renders text as a barcode image by encoding it with ZXing's MultiFormatWriter into a bit matrix
 * and copying that matrix into an ARGB bitmap pixel by pixel. Data Matrix symbols are forced
 * square, and a character set hint is added only when the text needs UTF-8.
 */
package com.dallaren.joyn.ui.barcode

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.datamatrix.encoder.SymbolShapeHint

object BarcodeEncoder {

    /**
     * Opaque white and opaque black as ARGB ints, 0xFFFFFFFF and 0xFF000000.
     */
    private const val WHITE = -0x1
    private const val BLACK = -0x1000000

    @Throws(WriterException::class)
    fun encodeAsBitmap(contents: String, barcodeFormat: BarcodeFormat, img_width: Int, img_height: Int): Bitmap {
        // listOfNotNull drops the charset pair when no encoding is needed, so the writer then uses
        // its default.
        val hints = listOfNotNull(
            EncodeHintType.DATA_MATRIX_SHAPE to SymbolShapeHint.FORCE_SQUARE,
            guessAppropriateEncoding(contents)?.let { EncodeHintType.CHARACTER_SET to it }
        ).toMap()

        val bitMatrix = MultiFormatWriter().encode(contents, barcodeFormat, img_width, img_height, hints)
        // The bitmap takes its size from the matrix the writer returned, not from the requested
        // width and height.
        val width = bitMatrix.width
        val height = bitMatrix.height
        val pixels = IntArray(width * height)

        for (y in 0 until height) {
            // Pixels are stored row by row, so row y starts at index y * width.
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (bitMatrix[x, y]) BLACK else WHITE
            }
        }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * Returns "UTF-8" as soon as any character exceeds 0xFF, otherwise null; for example "café"
     * gives null while "€" (0x20AC) gives UTF-8.
     */
    fun guessAppropriateEncoding(contents: CharSequence): String? {
        // UTF-8 is only needed for characters outside ISO-8859-1
        for (i in 0 until contents.length) {
            if (contents[i].toInt() > 0xFF) {
                return "UTF-8"
            }
        }
        return null
    }

}
