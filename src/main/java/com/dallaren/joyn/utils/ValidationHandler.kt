/*
 * Length checks for form text, plus four TextWatcher classes that rerun them on a stored field as
 * the user types. The companion functions are plain checks on a string. Each watcher keeps the
 * EditText it was built with, or the one taken from a TitleTextHolderView. It reports a failure
 * either as the EditText's own error or through the holder's setError. The MaxLength watchers
 * check only an upper bound, 100 unless another is given. The Range watchers require at least one
 * non-blank character and at most 100. Error text comes from string resources, with %count%
 * replaced by the limit.
 */
package com.dallaren.joyn.utils

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextWatcher

import com.dallaren.joyn.R
import com.dallaren.joyn.views.TitleTextHolderView

/**
 * Handles validation of formal inputs
 */

class ValidationHandler {
    companion object {
        private const val MAX_FIELD_TEXT_LENGTH = 100
        private const val MIN_FIELD_TEXT_LENGTH = 1

        /**
         * Trims before counting, so surrounding whitespace is free: "  abc  " passes with
         * maxLength 3. The count is in UTF-16 units, so a character outside the Basic Multilingual
         * Plane counts as two.
         */
        fun validateTextLength(textToValidate: String, maxLength: Int): Boolean =
            textToValidate.trim().toCharArray().size <= maxLength

        /**
         * Does not trim, and both bounds are inclusive: "ab " fails the range 1..2 because its
         * length is 3.
         */
        fun validateTextLengthInRange(textToValidate: String, minLength: Int, maxLength: Int): Boolean {
            val length = textToValidate.toCharArray().size

            return (minLength <= length && maxLength >= length)
        }

        /**
         * Counts the trimmed length, so a field of only spaces fails with minLength 1.
         */
        fun validateRequiredField(textToValidate: String, minLength: Int): Boolean =
            textToValidate.trim().toCharArray().size >= minLength

        fun textNoNumbers(textToValidate: String, maxLength: Int): Boolean {
            return false

        }
    }
    /**
     * Watcher for validating the max length of the text in a field.
     * Gets called everytime text in fields changes
     */
    class TextWatcherMaxLength : TextWatcher {

        private var incomingView: AppCompatEditText? = null
        private var context: Context? = null
        /**
         * Used when the constructor gets a null maxChars.
         */
        private var maximumLength: Int = MAX_FIELD_TEXT_LENGTH

        constructor(editText: AppCompatEditText, context: Context, maxChars: Int?) {

            this.incomingView = editText
            this.context = context
            this.maximumLength = maxChars ?: MAX_FIELD_TEXT_LENGTH
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        /**
         * Checks the text of the stored field rather than s.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            checkMaxLengthForFields(incomingView)
        }


        private fun checkMaxLengthForFields(view: AppCompatEditText?) {
            view?.let {
                if (validateTextLength(it.text.toString(), maximumLength)) {
                    // Clearing with null removes the error once the text fits again.
                    it.error = null
                } else {
                    // With maximumLength 50, %count% in the resource text becomes 50. If context
                    // is null, the error becomes an empty string.
                    val error: String = context?.resources?.getString(R.string.error_text_length_static_forms)?.replace("%count%", maximumLength.toString())
                            ?: ""
                    it.error = error
                }
            }
        }

        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * Watcher for TitleTextHolderView
     * validating the max length of the text in a field.
     * Gets called everytime text in fields changes
     */
    class TextHolderWatcherMaxLength : TextWatcher {

        private var incomingView: AppCompatEditText? = null
        private var context: Context
        private var holderView: TitleTextHolderView

        private var maximumLength: Int = MAX_FIELD_TEXT_LENGTH

        constructor(holderView: TitleTextHolderView, context: Context, maxChars: Int?) {
            this.holderView = holderView
            // The edit text is taken from the holder once, at construction.
            this.incomingView = holderView.getEditText()
            this.context = context
            this.maximumLength = maxChars ?: MAX_FIELD_TEXT_LENGTH

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            checkMaxLengthForFields(incomingView)
        }

        private fun checkMaxLengthForFields(view: AppCompatEditText?) {
            view?.let {
                // Only a failure is reported; the error goes to the holder rather than the
                // EditText.
                if (!validateTextLength(it.text.toString(), maximumLength)) {
                    val error: String = context.resources.getString(R.string.error_text_length_static_forms).replace("%count%", maximumLength.toString())
                    holderView.setError(error)
                }
            }
        }

        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * Fixed limits: at least 1 non-blank character, at most 100 trimmed characters.
     */
    class TextWatcherRange : TextWatcher {
        private var incomingView: AppCompatEditText? = null
        private var context: Context? = null

        constructor(editText: AppCompatEditText, context: Context) {

            this.incomingView = editText
            this.context = context
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            checkRangeForTextFields(incomingView)
        }


        private fun checkRangeForTextFields(view: AppCompatEditText?) {
            view?.let {
                // The required check runs first, so "   " shows the required message. The length
                // message appears only for non-blank text over 100 trimmed characters, such as 101
                // letters.
                if (!validateRequiredField(it.text.toString(), MIN_FIELD_TEXT_LENGTH)) {
                    it.error = context?.resources?.getString(R.string.Native_forms_validation_required)
                } else if (!validateTextLength(it.text.toString(), MAX_FIELD_TEXT_LENGTH)) {
                    val error = context?.resources?.getString(R.string.error_text_length_static_forms)?.replace("%count%", MAX_FIELD_TEXT_LENGTH.toString())
                    it.error = error
                } else {
                    // Reached only when both checks pass.
                    it.error = null
                }
            }
        }

        override fun afterTextChanged(s: Editable) {}
    }

    class TextHolderWatcherRange : TextWatcher {
        private var incomingView: AppCompatEditText? = null
        private var context: Context
        private var holderView: TitleTextHolderView

        constructor(holderView: TitleTextHolderView, context: Context) {
            this.holderView = holderView
            this.incomingView = holderView.getEditText()
            this.context = context
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        /**
         * Unlike the other watchers, this one validates in afterTextChanged instead of
         * onTextChanged.
         */
        override fun afterTextChanged(s: Editable) {
            checkRangeForTextFields(incomingView)
        }

        private fun checkRangeForTextFields(view: AppCompatEditText?) {
            view?.let {
                // Same order as TextWatcherRange: required first, then length, with both errors
                // passed to the holder.
                if (!validateRequiredField(it.text.toString(), MIN_FIELD_TEXT_LENGTH)) {
                    holderView.setError(context.resources.getString(R.string.Native_forms_validation_required))
                } else if (!validateTextLength(it.text.toString(), MAX_FIELD_TEXT_LENGTH)) {
                    val error = context.resources.getString(R.string.error_text_length_static_forms).replace("%count%", MAX_FIELD_TEXT_LENGTH.toString())
                    holderView.setError(error)
                }
            }
        }
    }
}
