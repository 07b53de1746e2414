/*
 * Bundles a barcode type, fields, consents and two feature flags.
 */
package com.dallaren.joyn.data.model

data class FieldList(
    val barcodeType: String,
    val fields: List<Field>,
    val consents: List<Consents>,
    val enableCardPictures: Boolean,
    val enableTerms: Boolean
)
