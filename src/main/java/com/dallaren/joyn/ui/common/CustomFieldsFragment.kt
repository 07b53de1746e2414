/*
 * Base fragment for forms built from a view model's fields and consents. The subclass supplies the
 * model through attachModel and says whether the form is a registration. In onAttach, LiveData
 * observers push field and consent lists into two recycler adapters. Barcode input opens
 * ScannerActivity, and its result is stored back in the model. validateForm first checks each
 * editable field against its regex rules, then asks the model for a missing required field or
 * consent, then focuses and marks that view. updateFieldAndConsent sends edits back to the model.
 */
package com.dallaren.joyn.ui.common

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.support.annotation.CallSuper
import android.support.annotation.LayoutRes
import android.support.design.button.MaterialButton
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.Barcode
import com.dallaren.joyn.data.model.Consents
import com.dallaren.joyn.data.model.Field
import com.dallaren.joyn.ui.adapters.ConsentRecyclerAdapter
import com.dallaren.joyn.ui.adapters.FieldRecyclerAdapter
import com.dallaren.joyn.ui.barcode.ScannerActivity
import com.dallaren.joyn.utils.closeKeyboard
import com.dallaren.joyn.viewmodel.CustomFieldsViewModel
import com.dallaren.joyn.views.HolderView
import java.util.regex.Pattern

abstract class CustomFieldsFragment<T : CustomFieldsViewModel>(@LayoutRes layoutRes: Int) : BaseFragment(layoutRes) {

    /**
     * The model is created on first access, which happens in onAttach, so attachModel runs at
     * attach time rather than at construction.
     */
    val model: T by lazy {
        attachModel()
    }
    val adapter: FieldRecyclerAdapter = FieldRecyclerAdapter(this, true)
    /**
     * isRegistration() is called while the base class is being constructed, before subclass
     * properties are initialised, so it must not depend on them.
     */
    val adapterConsents: ConsentRecyclerAdapter = ConsentRecyclerAdapter(this, true, isRegistration())

    val initialMap = hashMapOf<String, Any?>()

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The fragment is the lifecycle owner, and notifyFieldsLoaded runs before the adapter
        // receives the new list.
        model.fieldsLive.observe(this, Observer { fields ->
            notifyFieldsLoaded()
            adapter.setFields(fields)
        })

        model.consentsLive.observe(this, Observer { consents ->
            adapterConsents.setConsents(consents)
        })
    }

    open fun shouldShowOptionLabel(): Boolean {
        return false
    }


    /**
     * The base version is empty. Overrides must call super.
     */
    @CallSuper
    open fun notifyFieldsLoaded() {

    }

    abstract fun attachModel(): T

    abstract fun isRegistration(): Boolean


    fun startBarcodeScanner(currentBarcodeInput: String) {
        // context!! throws if the fragment is detached. The scanner also receives the model's
        // current barcode value and type.
        val scannerIntent = ScannerActivity.create(context!!, currentBarcodeInput, model.barcode.value, model.barcodeType.value)
        startActivityForResult(scannerIntent, ScannerActivity.BARCODE_SCAN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful scan that returned an Intent is handled. Cancelled scans leave the
        // model unchanged.
        if (requestCode == ScannerActivity.BARCODE_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            val bundle = data.extras
            if (bundle != null) {
                val scannedBarCode = bundle.getString("BARCODE", "")
                // An empty or missing BARCODE clears the model's barcode to null. A non-empty one
                // is stored with BARCODE_FORMAT, which defaults to "" when absent.
                model.setBarcode(if (scannedBarCode.isNotEmpty()) {
                    Barcode(bundle.getString("BARCODE_FORMAT", ""), scannedBarCode)
                } else {
                    null
                })
            }
        }
    }

    /**
     * Whichever of btnSubmit or btnSave exists in this layout is toggled. A button that is absent
     * is ignored.
     */
    fun toggleSubmit(status: Boolean) {
        if (view?.findViewById<MaterialButton>(R.id.btnSubmit) != null) {
            view?.findViewById<MaterialButton>(R.id.btnSubmit)!!.isEnabled = status
        }

        if (view?.findViewById<MaterialButton>(R.id.btnSave) != null) {
            view?.findViewById<MaterialButton>(R.id.btnSave)!!.isEnabled = status
        }
    }

    fun showErrorToast() {
        Toast.makeText(context, resources.getString(R.string.validation_error), Toast.LENGTH_LONG).show()
    }

    open fun validateForm(): Boolean {
        closeKeyboard(view)
        activity?.currentFocus?.clearFocus()
        val fieldsList = model.fieldsLive.value
        if(fieldsList!=null){
            for(field in fieldsList){
                val validationRules = field.validationRules
                if(!validationRules.isNullOrEmpty()){
                    for (rule in validationRules) {
                         // A pattern is compiled for every rule, even on fields that are not
                         // editable.
                         val pattern = Pattern.compile(rule.regularExpression)
                        if(field.isEditable){
                            // Null or blank values skip the regex. matches() needs the whole value
                            // to match, so rule "[0-9]+" with value "12a" returns false here
                            // without showing any error.
                            if (!field.value.isNullOrBlank() && !pattern.matcher(field.value!!).matches() && field.value!="") {
                                return false
                            }
                        }
                    }
                }
            }
        }

        // Field problems take precedence over consent problems.
        val invalidField: Field? = model.findInvalidField()
        val invalidConsent: Consents? = model.findInvalidConsent()

        if (invalidField == null && invalidConsent == null) {
            return true
        }

        val invalidView = when {
            // Views are found by their tag object, so this only works if the adapters tagged views
            // with these Field/Consents instances.
            invalidField != null -> view!!.findViewWithTag<View>(invalidField)
            invalidConsent != null -> view!!.findViewWithTag<View>(invalidConsent)

            else -> null
        }

        invalidView?.also {
            it.requestFocus()
        }

        val errorText = getString(R.string.Native_forms_validation_required)

        // A null view, meaning no tagged view was found, falls through to the toast.
        when (invalidView) {
            is HolderView -> invalidView.setError(errorText)
            is TextView -> {
                invalidView.text = errorText
                invalidView.visibility = View.VISIBLE
            }

            else -> Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show()
        }

        return false
    }

    fun updateFieldAndConsent(field: Field?, consent: Consents?) {
        // The field is sent to the model only when its Lokalise label resolves to non-null. The
        // label is passed as the first argument and true as the last; consents pass null and false
        // instead.
        field?.getLokaliseLabel(context)?.also {
            model.updateField(it, field.value, null, true)
        }

        consent?.also {
            model.updateField(null, it.value, it.text, false)
        }
    }
}
