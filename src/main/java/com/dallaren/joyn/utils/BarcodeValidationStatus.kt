/*
 * Result type for barcode validation, where each outcome is a subtype exposing a user-facing
 * statusMessage. Fixed failures are singletons, while length and free-text failures are classes
 * carrying the data their message needs.
 */
package com.dallaren.joyn.utils

sealed class BarcodeValidationStatus {

    abstract val statusMessage: String

    object Success : BarcodeValidationStatus() {
        /**
         * Empty because success needs no message text.
         */
        override val statusMessage: String
            get() = ""
    }

    object EmptyBarcode : BarcodeValidationStatus() {
        override val statusMessage: String
            get() = "The barcode is empty"
    }

    object NonNumericBarcode : BarcodeValidationStatus() {
        override val statusMessage: String
            get() = "The barcode should only contain digits 0-9"
    }

    object UnevenBarcodeLength : BarcodeValidationStatus() {
        override val statusMessage: String
            get() = "Length of the barcode should be even"
    }

    class InvalidBarcodeLength(private val minLength: Int? = null, private val maxLength: Int? = null) :
        BarcodeValidationStatus() {
        override val statusMessage: String
            get() {
                // The wording depends on which bounds are set. With minLength 8 and maxLength 13,
                // the last branch reads "...greater than 8 and equal or less than 13 characters
                // long".
                return if (minLength == null && maxLength == null) {
                    "Invalid barcode length"
                } else if (minLength == null) {
                    "Length of the barcode should be equal or less than $maxLength characters long"
                } else if (maxLength == null) {
                    "Length of the barcode should be equal or greater than $minLength characters long"
                } else {
                    "Length of the barcode should be equal or greater than $minLength and equal or less than $maxLength characters long"
                }
            }
    }

    /**
     * Carries any caller-supplied text, such as an encoder's exception message.
     */
    class InvalidBarcode(private val message: String) : BarcodeValidationStatus() {
        override val statusMessage: String
            get() = message
    }

    object InvalidEAN13Barcode : BarcodeValidationStatus() {
        override val statusMessage: String
            get() = "The barcode is not valid EAN13"
    }
}
