/*
 * Keeps a membership message as a row of the Room "messages" table, built field by field from a
 * MembershipMessage by the secondary constructor.
 */
package com.dallaren.joyn.data.db

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import com.dallaren.joyn.data.model.MembershipMessage
import com.dallaren.joyn.data.model.MembershipOfferAdmin

import java.util.Date
import java.util.UUID

/**
 * Id is the primary key and autoGenerate is off, so each row must arrive with its own UUID, and
 * two rows with the same Id conflict on that key. IsRead is the only var, so the read flag can
 * change on an existing instance.
 */
@Entity(tableName = "messages")
data class MessageOffline(
        @PrimaryKey(autoGenerate = false)
        val Id: UUID,
        val PartnerId: Int,
        val InstanceId: Long,
        val Title: String,
        val Ingress: String? = null,
        val Body: String? = null,
        val IconUrl: String? = null,
        val ImageUrl: String? = null,
        val SentAtUtc: Date?,
        val ValidToUtc: Date?,
        var IsRead: Boolean,
        val IsImportant: Boolean,
        val Type: MembershipOfferAdmin.MessageTypeE,
        val ContentUrl: String? = null
) {
    /**
     * Arguments are matched by position, and two source names differ: SendtAtUtc fills SentAtUtc
     * and UrlContent fills ContentUrl.
     */
    constructor(message: MembershipMessage) : this(
            message.Id,
            message.PartnerId,
            message.InstanceId,
            message.Title,
            message.Ingress,
            message.Body,
            message.IconUrl,
            message.ImageUrl,
            message.SendtAtUtc,
            message.ValidToUtc,
            message.IsRead,
            message.IsImportant,
            message.Type,
            message.UrlContent)
}
