/*
 * Room database holding the messages table, with Converters mapping its Date, UUID and
 * message-type columns.
 */
package com.dallaren.joyn.data

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters
import android.content.Context

import com.dallaren.joyn.data.db.MessageDao
import com.dallaren.joyn.data.db.MessageOffline

@Database(entities = [MessageOffline::class], version = 5)
@TypeConverters(Converters::class)
abstract class MyDatabase : RoomDatabase() {
    abstract val messageDao: MessageDao
    companion object {
        fun db(context : Context): MyDatabase {
            // Builds a new instance on each call. With fallbackToDestructiveMigration, a version
            // change with no migration drops and recreates the tables, losing stored messages.
            return Room.databaseBuilder(context, MyDatabase::class.java, "joyn")
                    .fallbackToDestructiveMigration().build()
        }
    }
}
