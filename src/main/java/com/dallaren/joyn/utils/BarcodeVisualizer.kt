/*
 * Shows a barcode in a modal dialog at full screen brightness and lets only one such dialog open
 * at a time by using a file-level flag. showBarCode checks its input and picks a format. If the
 * type maps to no format, it falls back to EAN-13 when the code can be encoded that way. It then
 * sets the flag and passes control to showBarcode, whose callback clears the flag again.
 * showBarcode renders the bitmap and restores brightness when the dialog is dismissed.
 * testIfCodeIsOfFormat checks whether a code can be encoded by trying a tiny ZXing encode.
 */
package com.dallaren.joyn.utils

import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.dallaren.joyn.R
import com.dallaren.joyn.ui.barcode.BarcodeEncoder
import com.dallaren.joyn.views.JoynTextView
import java.util.EnumMap

/**
 * True from format selection until the dialog is dismissed; every path that shows nothing resets
 * it.
 */
private var memberCardDialogActive = false

fun showBarCode(barcode: String?, type: String?, activity: Activity) {
    if (barcode == null) {
        return
    }

    if (memberCardDialogActive) {
        return
    }

    // A null type returns without setting the flag or showing anything.
    if (type != null) {
        memberCardDialogActive = true
        var barcodeFormat = getBarcodeFormat(type)
        // Unknown type: fall back to EAN-13 if the code can be encoded as such
        if (barcodeFormat == null) {
            if (testIfCodeIsOfFormat(barcode, BarcodeFormat.EAN_13)) {
                barcodeFormat = BarcodeFormat.EAN_13
            } else {
                // No dialog will appear, so the flag is cleared here or later calls would be
                // blocked.
                memberCardDialogActive = false
                return
            }
        }

        showBarcode(barcode, barcodeFormat, activity) {
            memberCardDialogActive = false
        }
    }
}

fun showBarcode(
    barcode: String,
    barcodeFormat: BarcodeFormat,
    activity: Activity,
    callback: () -> Unit
) {
    // 1F is maximum brightness; the attributes must be assigned back for the window to apply them.
    activity.window.attributes.apply {
        screenBrightness = 1F
    }.also {
        activity.window.attributes = it
    }

    Analytics.logEvent("barcode_card", "engagement")

    val barcodeDialog = Dialog(activity, R.style.CustomDialogTheme)
    barcodeDialog.setContentView(R.layout.dialog_barcode)
    barcodeDialog.setCanceledOnTouchOutside(true)
    barcodeDialog.setCancelable(true)
    barcodeDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    // Dismissing by back press or an outside touch also passes through here, so the flag is
    // cleared and -1F returns brightness to the default.
    barcodeDialog.setOnDismissListener {
        ClickDebouncer.debounceClick(action = {
            memberCardDialogActive = false
            activity.window.attributes.apply {
                screenBrightness = -1F
            }.also {
                activity.window.attributes = it
            }
        })
    }

    barcodeDialog.show()

    val container = barcodeDialog.findViewById<ViewGroup>(R.id.barcodeFrame)

    // Dismissing here also fires the dismiss listener above.
    container.setOnClickListener {
        ClickDebouncer.debounceClick(action = {
            barcodeDialog.dismiss()

            activity.window.attributes.apply {
                screenBrightness = -1F
            }.also {
                activity.window.attributes = it
            }

            callback()
        })
    }

    val imageView = barcodeDialog.findViewById<ImageView>(R.id.imageView)
    val txtMemberNumber = barcodeDialog.findViewById<JoynTextView>(R.id.txtMemberNumber)
    txtMemberNumber.text = barcode

    // If encoding fails, the dialog stays open showing only the number text.
    try {
        val bitmap =
            BarcodeEncoder.encodeAsBitmap(
                contents = barcode,
                barcodeFormat = barcodeFormat,
                img_width = 600,
                img_height = 400
            )

        imageView.setImageBitmap(bitmap)
    } catch (e: Exception) {
        ErrorHandler.show(e)
    }
}

fun testIfCodeIsOfFormat(contentsToEncode: String?, format: BarcodeFormat): Boolean {
    if (contentsToEncode == null) {
        return false
    }
    // Stays null when no character set is guessed, so ZXing uses its defaults.
    var hints: MutableMap<EncodeHintType, Any?>? = null
    val encoding = BarcodeEncoder.guessAppropriateEncoding(contentsToEncode)
    if (encoding != null) {
        hints = EnumMap(EncodeHintType::class.java)
        hints[EncodeHintType.CHARACTER_SET] = encoding
    }
    val writer = MultiFormatWriter()
    try {
        // The 10x10 size doesn't matter; only whether encoding throws is used.
        writer.encode(
            contentsToEncode,
            format,
            10,
            10,
            hints
        )
        return true
    } catch (e: Exception) {
    }

    return false
}
