/*
 * Lists the twelve fixed input kinds, from plain text to radio buttons.
 */
package com.dallaren.joyn.data.model

enum class FieldInputType {
    TEXT,
    EMAIL,
    INT,
    NUMBER,
    DATEPICKER,
    MONTHYEARPICKER,
    CHECKBOX,
    BARCODE,
    GENDER,
    DROPDOWN,
    CHECKBOXLIST,
    RADIO
}
