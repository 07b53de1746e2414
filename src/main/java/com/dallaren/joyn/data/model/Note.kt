/*
 * Note keyed by a UUID reference and optional TileId, whose text, timestamps and images start null
 * or empty and can be changed afterwards.
 */
package com.dallaren.joyn.data.model

import java.util.Date
import java.util.UUID

data class Note(
    //internal values
    val Id                     : Int = 0,
    val ReferenceId            : UUID,
    val TileId                 : Int?,

    var HeaderText             : String? = null,
    var BodyText               : String? = null,
    var CreatedAtUtc           : Date? = null,
    var LastModifiedAtUtc      : Date? = null,

    var NoteImages             : MutableList<NoteImage> = arrayListOf()
)
