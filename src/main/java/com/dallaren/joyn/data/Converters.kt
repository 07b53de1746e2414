/*
 * Room type converters that store Date as epoch milliseconds, UUID as its string form and
 * MessageTypeE as its enum ordinal, with null passed through unchanged in both directions.
 */
package com.dallaren.joyn.data

import android.arch.persistence.room.TypeConverter

import com.dallaren.joyn.data.model.MembershipOfferAdmin

import java.util.Date
import java.util.UUID

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun fromString(value: String?): UUID? {
        return value?.let { UUID.fromString(it) }
    }

    @TypeConverter
    fun uuidToString(value: UUID?): String? {
        return value?.toString()
    }

    /**
     * Indexes values() by the stored ordinal, so 2 decodes to the third constant; reordering the
     * enum changes what existing rows mean, and an out-of-range number throws.
     */
    @TypeConverter
    fun fromInt(value: Int?): MembershipOfferAdmin.MessageTypeE? {
        return value?.let{ MembershipOfferAdmin.MessageTypeE.values().get(it) }
    }

    @TypeConverter
    fun toInt(messageTypeE: MembershipOfferAdmin.MessageTypeE?): Int? {
        return messageTypeE?.ordinal
    }
}
