/*
 * Models one form field that Gson fills from JSON and Realm stores, with Parcelable support for
 * passing it between Android components. The entered value is kept apart from the stored schema,
 * and a label is looked up for display. Extension functions flatten a field list into a map keyed
 * by memberProperty and wrap it as RegistrationFields.
 */
package com.dallaren.joyn.data.model

import android.content.Context
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore

import kotlinx.android.parcel.Parcelize

@Parcelize
open class Field : RealmObject(), Parcelable {
    @SerializedName("label")
    var label: String = ""

    @SerializedName("defaultValue")
    @Ignore
    var value: String? = null

    @SerializedName("inputType")
    var inputType: String? = null

    @SerializedName("memberProperty")
    var memberProperty: String = ""

    @SerializedName("options")
    var options: RealmList<Option>? = null

    @SerializedName("isRequired")
    var isRequired = false

    @SerializedName("isEditable")
    var isEditable = false

    @SerializedName("validationRules")
    var validationRules: RealmList<Validation>? = null

    // Only required, editable fields can be invalid; "NotSet", "false" and blank count as missing
    fun isNotValid(): Boolean {
        return isRequired && isEditable &&
            (value == "NotSet" || value == "false" || value.isNullOrBlank())
    }

    fun getLokaliseLabel(context: Context?): String {
        // Any Throwable from the lookup, including a null context, falls back to the raw label.
        return try {
            LabelLokalise.getKey(context, label)
        } catch (e: Throwable) {
            label
        }
    }
}

/**
 * A null receiver yields an empty map, and a null value becomes "". With duplicate memberProperty
 * keys the last field wins, so [a→"x", a→"y"] gives {a="y"}.
 */
fun Iterable<Field>?.toFieldMap(barcode: Barcode?): Map<String, String> = (this?.associate {
    it.memberProperty to (it.value ?: "")
} ?: mapOf()).toMutableMap().let {
    // The barcode type is added last, so it overwrites a field whose memberProperty is
    // "joyn:barcodeType".
    barcode?.Type?.also { type ->
        it["joyn:barcodeType"] = type
    }
    it
}

fun Iterable<Field>?.toRegistrationFields(barcode: Barcode?): RegistrationFields =
    this.toFieldMap(barcode).let(::RegistrationFields)
