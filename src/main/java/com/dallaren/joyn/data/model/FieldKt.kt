@file:JvmName("FieldKt")

package com.dallaren.joyn.data.model

/**
 * A null list gives an empty map and a null value becomes "". If two fields share a
 * memberProperty, the last one wins.
 */
fun Iterable<Field>?.toFieldMap(barcode: Barcode?): Map<String, String> = (this?.associate {
    it.memberProperty to (it.value ?: "")
} ?: mapOf()).toMutableMap().let {
    // This is added after the fields, so it replaces any field whose memberProperty is
    // "joyn:barcodeType". A null barcode or type adds nothing.
    barcode?.Type?.also { type ->
        it["joyn:barcodeType"] = type
    }
    it
}

fun Iterable<Field>?.toRegistrationFields(barcode: Barcode?): RegistrationFields =
    this.toFieldMap(barcode).let(::RegistrationFields)
