/*
 * Checks barcode text against a ZXing format. validate is the public entry: it rejects empty text,
 * and otherwise treats the barcode as valid when BarcodeEncoder can render it at 600x400, turning
 * any encoder failure into an InvalidBarcode status. The private checks for length, digits, even
 * length and EAN-13 checksum return the same BarcodeValidationStatus results and are chained by
 * validateTypes, which stops at the first failure.
 */
package com.dallaren.joyn.utils

import com.google.zxing.BarcodeFormat
import com.dallaren.joyn.ui.barcode.BarcodeEncoder

class BarcodeValidator {

    /**
     * Names the checks validateTypes can run; the order of the array passed to it decides which
     * failure is reported first.
     */
    enum class ValidationType {
        LENGTH, EAN13, NUMERIC, EVEN_LENGTH
    }

    fun validate(barcode: String, format: BarcodeFormat): BarcodeValidationStatus {
        return when {
            barcode.isEmpty() -> BarcodeValidationStatus.EmptyBarcode

            else -> {
                try {
                    // The bitmap is discarded; only whether encoding throws matters here.
                    BarcodeEncoder.encodeAsBitmap(
                        barcode,
                        format,
                        WIDTH_PX,
                        HEIGHT_PX
                    )

                    BarcodeValidationStatus.Success
                } catch (e: Exception) {
                    // Any exception counts as invalid. When it has no message, the requested
                    // format is named instead, e.g. "The barcode must be of type EAN_13".
                    val message =  e.message

                    if(message == null )
                        BarcodeValidationStatus.InvalidBarcode("The barcode must be of type $format")
                    else
                        BarcodeValidationStatus.InvalidBarcode(message.toString())
                }
            }
        }
    }

    private fun validateLength(
        barcode: String,
        minLength: Int? = null,
        maxLength: Int? = null
    ): BarcodeValidationStatus {
        return when {
            // Each branch handles one combination of bounds. For example, with minLength 8 and
            // maxLength 13, a 14-character barcode fails the range check with both bounds
            // reported, while a 10-character one falls through to Success.
            minLength == null && maxLength != null && barcode.length > maxLength -> BarcodeValidationStatus.InvalidBarcodeLength(
                maxLength = maxLength
            )

            minLength != null && maxLength == null && barcode.length < minLength -> BarcodeValidationStatus.InvalidBarcodeLength(
                minLength = minLength
            )

            minLength != null && maxLength != null && (barcode.length !in minLength..maxLength) -> BarcodeValidationStatus.InvalidBarcodeLength(
                minLength,
                maxLength
            )

            minLength == null && maxLength == null -> BarcodeValidationStatus.InvalidBarcodeLength(
                maxLength = maxLength
            )

            else -> BarcodeValidationStatus.Success
        }
    }

    private fun validateNumeric(
        barcode: String
    ): BarcodeValidationStatus {
        return when {
            // Only ASCII digits pass; an empty string passes too, since all is true when there are
            // no characters.
            !barcode.all { it in '0'..'9' } -> BarcodeValidationStatus.NonNumericBarcode
            else -> BarcodeValidationStatus.Success
        }
    }

    private fun validateEvenLength(
        barcode: String
    ): BarcodeValidationStatus {
        return when {
            // E.g. "1234" passes and "123" fails; an empty string also passes.
            barcode.length % 2 != 0 -> BarcodeValidationStatus.UnevenBarcodeLength
            else -> BarcodeValidationStatus.Success
        }
    }

    private fun validateEAN13(barcode: String): BarcodeValidationStatus {
        // Int.MIN_VALUE is checkSum's marker for a non-digit character, and it is checked before
        // the character at length minus 2 is read.
        val checkSum = checkSum(barcode)
        return when {
            (checkSum == Int.MIN_VALUE) -> BarcodeValidationStatus.InvalidEAN13Barcode
            barcode[barcode.length - 2].isDigit().not() -> BarcodeValidationStatus.InvalidEAN13Barcode
            barcode[barcode.length - 2].code != checkSum -> BarcodeValidationStatus.InvalidEAN13Barcode
            else -> BarcodeValidationStatus.Success
        }
    }

    private fun checkSum(barcode: String): Int {

        var evenCheckSum = 0
        var oddCheckSum = 0

        // Adds each character's code into one of two sums by position parity. Which parity goes to
        // evenCheckSum flips when the length is not 13.
        for (i in barcode.indices) {
            if (barcode[i].isDigit().not()) {
                return Int.MIN_VALUE
            }
            val charCode = barcode[i]
            val index = if (barcode.length == 13) 0 else 1
            if (i % 2 == index) {
                evenCheckSum += charCode.code
            } else {
                oddCheckSum += charCode.code
            }
        }

        // oddCheckSum is weighted 3. The result is the amount needed to reach the next multiple of
        // 10, e.g. remainder 7 gives 3 and remainder 0 gives 0.
        val remainder = (evenCheckSum + (oddCheckSum * 3)) % 10

        return if (remainder == 0) 0 else 10 - remainder
    }


    private fun validateTypes(
        barcode: String,
        validations: Array<ValidationType>,
        minLength: Int? = null,
        maxLength: Int? = null
    ): BarcodeValidationStatus {

        return when {
            // Empty input is rejected before any listed check runs, whatever the array holds.
            barcode.isEmpty() -> BarcodeValidationStatus.EmptyBarcode
            else -> {
                var validationStatus: BarcodeValidationStatus

                // Checks run in array order, and the first non-success status is returned at once;
                // an empty array yields Success.
                for (type in validations) {
                    when (type) {
                        //  Validate Ean13 by checksum
                        ValidationType.EAN13 -> {
                            validationStatus = validateEAN13(barcode)
                            if (validationStatus !is BarcodeValidationStatus.Success) {
                                return validationStatus
                            }
                        }

                        //  Validate numeric
                        ValidationType.NUMERIC -> {
                            validationStatus = validateNumeric(barcode)
                            if (validationStatus !is BarcodeValidationStatus.Success) {
                                return validationStatus
                            }
                        }

                        //  Validate barcode length
                        ValidationType.LENGTH -> {
                            // minLength and maxLength are used only by the LENGTH check.
                            validationStatus = validateLength(barcode, minLength, maxLength)
                            if (validationStatus !is BarcodeValidationStatus.Success) {
                                return validationStatus
                            }
                        }

                        //  Validate even barcode length
                        ValidationType.EVEN_LENGTH -> {
                            validationStatus = validateEvenLength(barcode)
                            if (validationStatus !is BarcodeValidationStatus.Success) {
                                return validationStatus
                            }
                        }
                    }
                }

                BarcodeValidationStatus.Success
            }
        }
    }

    companion object {
        /**
         * Render size handed to the encoder when validate test-encodes a barcode.
         */
        private const val WIDTH_PX = 600
        private const val HEIGHT_PX = 400
    }

}
