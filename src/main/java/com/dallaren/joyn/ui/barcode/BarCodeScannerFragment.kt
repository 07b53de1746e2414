/*
 * Hosts a camera barcode scanner and returns the decoded text and format to the calling activity
 * as its result. Three optional arguments (a current input, a Barcode and a type) are read lazily
 * and passed on unchanged when the user switches to manual entry. The camera starts in onResume
 * only once camera permission is held and stops in onPause, so scanning runs only while the
 * fragment is resumed. The companion converts between ZXing's BarcodeFormat values and the app's
 * own format names.
 */
package com.dallaren.joyn.ui.barcode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.Barcode
import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.withArgs
import kotlinx.android.synthetic.main.barcode_scanner_fragment.*
import me.dm7.barcodescanner.zxing.ZXingScannerView

class BarCodeScannerFragment : BaseFragment(R.layout.barcode_scanner_fragment), ZXingScannerView.ResultHandler {

    /**
     * Tracks the flash state this fragment believes the scanner has, because the toggle call only
     * flips it and the button label is derived from this flag.
     */
    private var isFlashTurnedOn = false
    /**
     * Set as soon as the permission request is sent, whatever the user answers, so later resumes
     * never re-prompt.
     */
    private var hasDeclinedPermissions = false

    /**
     * The argument keys read by these three properties must match the keys written in newInstance;
     * each value is read once, on first access.
     */
    private val currentBarcodeInput: String? by lazy {
        arguments?.get("BARCODE_INPUT") as String?
    }
    val barcode: Barcode? by lazy {
        arguments?.get("BARCODE") as Barcode?
    }
    private val barcodeType: String? by lazy {
        arguments?.get("BARCODE_TYPE") as String?
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnAddManually.setOnClickListener {
            fragmentManager?.apply {
                beginTransaction()
                    .replace(android.R.id.content, ManualBarcodeFragment.newInstance(currentBarcodeInput, barcode, barcodeType))
                    .addToBackStack(ManualBarcodeFragment::class.java.simpleName)
                    .commit()
            }
        }

        flashButton.setOnClickListener {
            scannerView.toggleFlash()

            // The flag still holds the state from before this tap, so when it was on the flash has
            // just been turned off and the label offers turning it on.
            if (isFlashTurnedOn) {
                flashButton.apply {
                    text = resources.getString(R.string.turn_flash_on)
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_flash_off, 0, 0, 0)
                }
            } else {
                flashButton.apply {
                    text = resources.getString(R.string.turn_flash_off)
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_flash_on, 0, 0, 0)
                }
            }

            // The flip happens after the label update so that the branch above reads the previous
            // state.
            isFlashTurnedOn = !isFlashTurnedOn
        }
    }

    override fun onResume() {
        super.onResume()

        val checkPermission: Int = ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA)

        // Below Android M the check is skipped and the camera starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkPermission != PackageManager.PERMISSION_GRANTED) {
            // Ask for the camera only once per fragment instance
            if (!hasDeclinedPermissions) {
                // Closing the permission dialog resumes the fragment again; the flag prevents a
                // request loop, and the camera starts on that resume only if access was granted.
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
                hasDeclinedPermissions = true
            }
            return
        }

        Analytics.log(eventName, null, scannerOpened, null)
        // The handler must be registered before startCamera so decoded frames reach handleResult.
        scannerView.setResultHandler(this)
        scannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()

        // Releases the camera that onResume opened; the two calls stay paired.
        scannerView.stopCamera()
    }

    /**
     * Sends back the raw text and the app's format name (e.g. QR_CODE becomes "QRCode"), then
     * finishes the host activity so the caller receives the result.
     */
    override fun handleResult(result: Result) {
        activity?.apply {
            val data = Intent().putExtra("BARCODE", result.text)
                .putExtra("BARCODE_FORMAT", result.barcodeFormat.convertToInternalNaming())
            setResult(Activity.RESULT_OK, data)
        }
        Analytics.log(eventName, null, scannedSuccessfully, null)
        activity?.finish()
    }

    companion object {

        private const val eventName = "barcode_scanner_interaction"
        private const val scannerOpened = "scanner_opened"
        private const val scannedSuccessfully = "scanned_successfully"

        fun newInstance(currentBarcodeInput: String?, barcode: Barcode?, barcodeType: String?) =
            BarCodeScannerFragment().withArgs("BARCODE_INPUT" to currentBarcodeInput, "BARCODE" to barcode, "BARCODE_TYPE" to barcodeType)

        /**
         * Maps app names back to ZXing formats; any unknown name falls back to CODE_128, e.g.
         * "Aztec" yields CODE_128.
         */
        fun convertToEnumeration(format: String): BarcodeFormat {
            return when (format) {
                "QRCode" -> BarcodeFormat.QR_CODE
                "PDF417" -> BarcodeFormat.PDF_417
                "Code128" -> BarcodeFormat.CODE_128
                "EAN8" -> BarcodeFormat.EAN_8
                "UPCA" -> BarcodeFormat.UPC_A
                "UPCE" -> BarcodeFormat.UPC_E
                "EAN13" -> BarcodeFormat.EAN_13
                "ITF14" -> BarcodeFormat.ITF
                "Code39" -> BarcodeFormat.CODE_39
                "Code93" -> BarcodeFormat.CODE_93
                else -> BarcodeFormat.CODE_128
            }
        }

        /**
         * Inverse of convertToEnumeration for the ten listed formats; any other format returns its
         * enum name, e.g. AZTEC gives "AZTEC", which convertToEnumeration would turn into
         * CODE_128.
         */
        fun BarcodeFormat.convertToInternalNaming(): String? {
            return when (this) {
                BarcodeFormat.UPC_A -> "UPCA"
                BarcodeFormat.UPC_E -> "UPCE"
                BarcodeFormat.EAN_8 -> "EAN8"
                BarcodeFormat.EAN_13 -> "EAN13"
                BarcodeFormat.CODE_39 -> "Code39"
                BarcodeFormat.CODE_93 -> "Code93"
                BarcodeFormat.CODE_128 -> "Code128"
                BarcodeFormat.ITF -> "ITF14"
                BarcodeFormat.PDF_417 -> "PDF417"
                BarcodeFormat.QR_CODE -> "QRCode"
                else -> toString()
            }
        }
    }
}
