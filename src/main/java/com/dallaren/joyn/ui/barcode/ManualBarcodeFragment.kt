/*
 * Lets the user type a barcode by hand, checks it against a barcode format, and on success hands
 * it back as the hosting activity's result and closes that activity. The format comes from the
 * existing barcode's Type when getBarcodeFormat can map it. Failing that, it comes from the
 * requested type string, with CODE_128 as the fallback. A failed check fades in an error text and
 * starts the field's background transition. The shouldReverse flag lets the next edit undo both.
 * The arguments are read lazily from the bundle that newInstance builds.
 */
package com.dallaren.joyn.ui.barcode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import com.google.zxing.BarcodeFormat
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.Barcode
import com.dallaren.joyn.ui.barcode.BarCodeScannerFragment.Companion.convertToEnumeration
import com.dallaren.joyn.ui.barcode.BarCodeScannerFragment.Companion.convertToInternalNaming
import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.utils.BarcodeValidationStatus
import com.dallaren.joyn.utils.BarcodeValidator
import com.dallaren.joyn.utils.getBarcodeFormat
import com.dallaren.joyn.utils.withArgs
import kotlinx.android.synthetic.main.fragment_manual_barcode.*

class ManualBarcodeFragment : BaseFragment(R.layout.fragment_manual_barcode) {

    // Set by setError and cleared by the text watcher, so the error fade-out and the reverse
    // transition run once, on the first edit after a failure, not on every keystroke.
    private var shouldReverse = false

    // The keys here must match those written by newInstance; a missing argument gives null.
    val barcode: Barcode? by lazy { arguments?.get("BARCODE") as Barcode? }
    private val barcodeType: String? by lazy { arguments?.get("BARCODE_TYPE") as String? }
    private val currentBarcodeInput: String? by lazy { arguments?.get("BARCODE_INPUT") as String? }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Prefills the field with text already entered elsewhere, before the watcher is attached.
        currentBarcodeInput?.let {
            barcodeEditText.setText(it)
        }

        barcodeEditText.addTextChangedListener(object : BarcodeTextWatcher() {
            override fun afterTextChanged(text: Editable?) {
                // Without this check, reverseTransition would run on edits when no error
                // transition was started.
                if (shouldReverse) {
                    barcodeFormatErrorTextView.animate().alpha(0.0f).apply { duration = 150 }
                    barcodeEditText.run {
                        (background as TransitionDrawable).reverseTransition(150)
                    }
                    shouldReverse = false
                }
            }
        })
        barcodeEditText.setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener when (actionId) {
                // Done on the soft keyboard runs the same validation path as the button; returning
                // true consumes the action.
                EditorInfo.IME_ACTION_DONE -> {
                    addBarcodeButton.performClick()
                    true
                }
                else -> false
            }
        }
        addBarcodeButton.setOnClickListener {
            val barcode = barcodeEditText.text.toString()
            // With barcodeType null, or one that convertToEnumeration cannot map, this stays
            // CODE_128 unless the existing barcode's Type overrides it below.
            var extractedBarcodeType = barcodeType?.let { convertToEnumeration(it) } ?: BarcodeFormat.CODE_128
            // The type of an existing barcode takes precedence over the requested type
            this@ManualBarcodeFragment.barcode?.Type?.let { type ->
                getBarcodeFormat(type)?.let { extractedBarcodeType = it }
            }
            // The raw text is validated as typed, with no trimming.
            val barcodeValidatorStatus = BarcodeValidator().validate(
                barcode,
                extractedBarcodeType
            )

            // Every failure status shows the same message; only Success leaves the screen.
            when (barcodeValidatorStatus) {
                is BarcodeValidationStatus.EmptyBarcode,
                BarcodeValidationStatus.NonNumericBarcode,
                BarcodeValidationStatus.UnevenBarcodeLength,
                BarcodeValidationStatus.InvalidEAN13Barcode -> {
                    setError(getString(R.string.invalid_barcode))
                }
                is BarcodeValidationStatus.InvalidBarcode -> {
                    setError(getString(R.string.invalid_barcode))
                }
                is BarcodeValidationStatus.InvalidBarcodeLength -> {
                    setError(getString(R.string.invalid_barcode))
                }
                is BarcodeValidationStatus.Success -> {
                    // If the fragment is no longer attached, activity is null and the click does
                    // nothing. Otherwise the result carries the typed text and the format
                    // converted back to internal naming. The keyboard is hidden before finish.
                    activity?.let { activity ->
                        activity.setResult(
                            Activity.RESULT_OK, Intent()
                                .putExtra("BARCODE", barcode)
                                .putExtra("BARCODE_FORMAT", extractedBarcodeType.convertToInternalNaming())
                        )
                        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                            view.windowToken,
                            0
                        )
                        activity.finish()
                    }
                }
            }
        }
    }

    // The error text fades in over 300 ms while the field background transitions forward. That
    // transition is paired with the 150 ms reverseTransition in the text watcher.
    private fun setError(error: String) {
        barcodeFormatErrorTextView.text = error
        barcodeFormatErrorTextView.animate().alpha(1.0f).apply {
            duration = 300
        }
        barcodeEditText.run {
            (background as TransitionDrawable).startTransition(300)
        }
        shouldReverse = true
    }

    companion object {

        /**
         * Null values are passed as arguments too, and the lazy readers above turn them back into
         * null.
         */
        fun newInstance(currentBarcodeInput: String?, barcode: Barcode?, barcodeType: String?): ManualBarcodeFragment = ManualBarcodeFragment().withArgs(
            "BARCODE_INPUT" to currentBarcodeInput,
            "BARCODE" to barcode,
            "BARCODE_TYPE" to barcodeType
        )
    }
}
