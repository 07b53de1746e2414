/*
 * Hosts the barcode scanning screen. create builds the launch intent with the current input text,
 * an optional existing barcode and a requested type. onCreate reads those extras lazily and adds
 * BarCodeScannerFragment as the whole content view. Up navigation first walks back through pushed
 * fragments and finishes the activity only when none remain. The string constants are the extra
 * keys shared by both directions.
 */
package com.dallaren.joyn.ui.barcode

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dallaren.joyn.data.model.Barcode
import com.dallaren.joyn.ui.common.BaseActivity
import com.dallaren.joyn.utils.withExtras

class ScannerActivity : BaseActivity() {

    val barcode: Barcode? by lazy { intent.extras?.get(BARCODE) as Barcode? }
    val barcodeType: String? by lazy { intent.extras?.get(BARCODE_TYPE) as String? }
    val currentBarcodeInput: String? by lazy { intent.extras?.get(BARCODE_INPUT) as String? }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState != null) return

        supportFragmentManager
            .beginTransaction()
            .add(android.R.id.content, BarCodeScannerFragment.newInstance(currentBarcodeInput, barcode, barcodeType))
            .commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Pops a screen pushed onto the back stack, such as manual entry, before leaving the
        // activity; returning true marks the navigation handled.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
        return true
    }

    companion object {
        const val BARCODE_SCAN: Int = 2001
        const val BARCODE: String = "BARCODE"
        const val BARCODE_TYPE: String = "BARCODE_TYPE"
        const val BARCODE_INPUT: String = "BARCODE_INPUT"
        /**
         * Same value as the literal key ManualBarcodeFragment uses for the format extra in its
         * result intent.
         */
        const val BARCODE_FORMAT = "BARCODE_FORMAT"

        @JvmStatic
        fun create(context: Context,
                   currentBarcodeInput: String,
                   barcode: Barcode?,
                   barcodeType: String?): Intent = Intent(context, ScannerActivity::class.java).withExtras(
            BARCODE_INPUT to currentBarcodeInput,
            BARCODE to barcode,
            BARCODE_TYPE to barcodeType
        )
    }
}
