/*
 * Room DAO for the messages table: LiveData queries for screens, plain synchronous counts for
 * background code, and upsertAll, which the sync adapter uses to store fetched messages.
 */
package com.dallaren.joyn.data.db

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Transaction
import android.arch.persistence.room.Update

import com.dallaren.joyn.data.model.MembershipOfferAdmin

import java.util.Date
import java.util.UUID

@Dao
abstract class MessageDao {

    @Query("SELECT * FROM messages ORDER BY SentAtUtc DESC")
    abstract fun getAllMessages(): LiveData<List<MessageOffline>>

    /**
     * The type argument is bound as its ordinal through Converters.toInt.
     */
    @Query("SELECT * FROM messages WHERE Type=:type ORDER BY SentAtUtc DESC")
    abstract fun getAllMessages(type: MembershipOfferAdmin.MessageTypeE): LiveData<List<MessageOffline>>

    /**
     * The literals 1 and 3 are enum ordinals as stored by Converters, so they must change if
     * MessageTypeE is reordered.
     */
    @Query("SELECT * FROM messages WHERE Type=1 OR Type=3 ORDER BY SentAtUtc DESC")
    abstract fun getAllOffers(): LiveData<List<MessageOffline>>


    @Query("SELECT COUNT(*) from messages WHERE IsRead = 0")
    abstract fun getUnreadMessages(): LiveData<Int>

    /**
     * Synchronous twin of getUnreadMessages, used for the launcher badge; Room blocks it on the
     * main thread.
     */
    @Query("SELECT COUNT(*) from messages WHERE IsRead = 0")
    abstract fun getUnreadMessagesSync(): Int

    @Query("SELECT COUNT(*) from messages")
    abstract fun getCountMessages(): LiveData<Int>

    @Query("SELECT COUNT(*) from messages WHERE IsRead = 0 AND PartnerId=:id")
    abstract fun unseenMessages(id:Int): Int

    @Query("SELECT COUNT(*) from messages WHERE IsRead = 0 AND PartnerId=:id AND Type=:type")
    abstract fun unseenMessages(id:Int, type: MembershipOfferAdmin.MessageTypeE): Int

    /**
     * Null when the table is empty.
     */
    @Query("SELECT SentAtUtc FROM messages ORDER BY SentAtUtc DESC LIMIT 1")
    abstract fun getLastMessageDate(): Date?

    @Query("SELECT * FROM messages WHERE id=:id LIMIT 1")
    abstract fun getMessage(id: UUID): LiveData<MessageOffline>

    @Query("SELECT * FROM messages WHERE PartnerId=:id AND Type=:type ORDER BY SentAtUtc DESC")
    abstract fun getForPartner(id: Int, type: MembershipOfferAdmin.MessageTypeE): LiveData<List<MessageOffline>>

    @Query("SELECT * FROM messages WHERE PartnerId=:id AND (Type=1 OR Type=3) ORDER BY SentAtUtc DESC")
    abstract fun getOffersForPartner(id: Int): LiveData<List<MessageOffline>>

    @Query("SELECT * FROM messages WHERE PartnerId=:id ORDER BY SentAtUtc DESC")
    abstract fun getAllForPartner(id: Int): LiveData<List<MessageOffline>>

    /**
     * Rows whose primary key already exists are skipped, leaving their content to updateAll.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertAll(items:Iterable<MessageOffline>)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract fun update(vararg message: MessageOffline)

    @Delete
    abstract fun delete(vararg message: MessageOffline)

    @Transaction
    open  fun upsertAll(items:Iterable<MessageOffline>){
        insertAll(items)
        updateAll(items)
    }

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateAll(items:Iterable<MessageOffline>)

    /**
     * Deletes every row, read and unread.
     */
    @Query("DELETE FROM messages")
    abstract fun nukeTable()
}
