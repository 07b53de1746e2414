/*
 * Maps the app's barcode type names to ZXing BarcodeFormat values, returning null for null, empty,
 * "unknown" or unrecognised names.
 */
package com.dallaren.joyn.utils

import com.google.zxing.BarcodeFormat
import timber.log.Timber

fun getBarcodeFormat(barcodeType: String): BarcodeFormat? = try {
    barcodeType.convertFromInternalNaming()
} catch (e: Exception) {
    null
}

/**
 * True exactly when the name maps to a format.
 */
fun isBarcodeFormatValid(barcodeType: String?): Boolean {
    return barcodeType.convertFromInternalNaming() != null
}

private fun String?.convertFromInternalNaming(): BarcodeFormat? {
    if (this.isNullOrEmpty() || this == "unknown") {
        return null
    }

    // Matching ignores case, e.g. "Ean13" becomes "EAN13" and maps to EAN_13; ITF14 maps to plain
    // ITF.
    when (this.toUpperCase()) {
        "QRCODE" -> {
            return BarcodeFormat.QR_CODE
        }
        "PDF417" -> {
            return BarcodeFormat.PDF_417
        }
        "CODE128" -> {
            return BarcodeFormat.CODE_128
        }
        "CODE39" -> {
            return BarcodeFormat.CODE_39
        }
        "CODE93" -> {
            return BarcodeFormat.CODE_93
        }
        "EAN8" -> {
            return BarcodeFormat.EAN_8
        }
        "EAN13" -> {
            return BarcodeFormat.EAN_13
        }
        "UPCA" -> {
            return BarcodeFormat.UPC_A
        }
        "UPCE" -> {
            return BarcodeFormat.UPC_E
        }
        "ITF14" -> {
            return BarcodeFormat.ITF
        }
    }

    // Other names fall back to the enum's own spelling, so "qr_code" gives QR_CODE; a miss is
    // logged and yields null.
    return try {
        BarcodeFormat.valueOf(toUpperCase())
    } catch (e: IllegalArgumentException) {
        Timber.e(e)
        null
    }
}
