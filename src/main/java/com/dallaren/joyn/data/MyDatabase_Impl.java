/*
 * Builds the Room database that holds the messages table. createOpenHelper hands a RoomOpenHelper
 * delegate, which creates, drops and checks the schema at version 5, to the open helper made by
 * the configuration's factory. The delegate's onOpen keeps the opened database and starts the
 * invalidation tracker, which createInvalidationTracker sets to watch messages. clearAllTables
 * empties that table off the main thread, and getMessageDao creates one MessageDao per database
 * instance on first use.
 */
package com.dallaren.joyn.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.dallaren.joyn.data.db.MessageDao;
import com.dallaren.joyn.data.db.MessageDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class MyDatabase_Impl extends MyDatabase {
  private volatile MessageDao _messageDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 5 is the schema version. On open, RoomOpenHelper compares the hash stored in
    // room_master_table with the two hashes passed at the end of this call.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column names, types and NOT NULL flags here must agree with the TableInfo built in
        // validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`Id` TEXT NOT NULL, `PartnerId` INTEGER NOT NULL, `InstanceId` INTEGER NOT NULL, `Title` TEXT NOT NULL, `Ingress` TEXT, `Body` TEXT, `IconUrl` TEXT, `ImageUrl` TEXT, `SentAtUtc` INTEGER, `ValidToUtc` INTEGER, `IsRead` INTEGER NOT NULL, `IsImportant` INTEGER NOT NULL, `Type` INTEGER NOT NULL, `ContentUrl` TEXT, PRIMARY KEY(`Id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps room_master_table at a single row, which the
        // open check reads.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"5b1e5f7c0a3d1e9f4c2b6a8d7e0f1a23\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only messages is dropped. When the schema is rebuilt, createAllTables rewrites the row
        // in room_master_table.
        _db.execSQL("DROP TABLE IF EXISTS `messages`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks registered on the database builder, and may be null when
        // none were given.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The opened database is stored before the tracker is set up on it and before the
        // builder's callbacks run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // This is the shape the table must have after a migration to version 5. In each Column the
        // boolean is NOT NULL, and the number is the column's position in the primary key: 1 for
        // Id, 0 for the rest.
        final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(14);
        _columnsMessages.put("Id", new TableInfo.Column("Id", "TEXT", true, 1));
        _columnsMessages.put("PartnerId", new TableInfo.Column("PartnerId", "INTEGER", true, 0));
        _columnsMessages.put("InstanceId", new TableInfo.Column("InstanceId", "INTEGER", true, 0));
        _columnsMessages.put("Title", new TableInfo.Column("Title", "TEXT", true, 0));
        _columnsMessages.put("Ingress", new TableInfo.Column("Ingress", "TEXT", false, 0));
        _columnsMessages.put("Body", new TableInfo.Column("Body", "TEXT", false, 0));
        _columnsMessages.put("IconUrl", new TableInfo.Column("IconUrl", "TEXT", false, 0));
        _columnsMessages.put("ImageUrl", new TableInfo.Column("ImageUrl", "TEXT", false, 0));
        _columnsMessages.put("SentAtUtc", new TableInfo.Column("SentAtUtc", "INTEGER", false, 0));
        _columnsMessages.put("ValidToUtc", new TableInfo.Column("ValidToUtc", "INTEGER", false, 0));
        _columnsMessages.put("IsRead", new TableInfo.Column("IsRead", "INTEGER", true, 0));
        _columnsMessages.put("IsImportant", new TableInfo.Column("IsImportant", "INTEGER", true, 0));
        _columnsMessages.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0));
        _columnsMessages.put("ContentUrl", new TableInfo.Column("ContentUrl", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        // This reads the actual columns, foreign keys and indices from the file. If a migration
        // left Title nullable, for example, the two differ and opening fails with both shown.
        final TableInfo _existingMessages = TableInfo.read(_db, "messages");
        if (! _infoMessages.equals(_existingMessages)) {
          throw new IllegalStateException("Migration didn't properly handle messages(com.dallaren.joyn.data.db.MessageOffline).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
      }
    }, "5b1e5f7c0a3d1e9f4c2b6a8d7e0f1a23", "9c4f2e6b8a1d3c5e7f0b2d4a6c8e1f3b");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // messages is the only table tracked, so observers of this database are told only when that
    // table changes.
    return new InvalidationTracker(this, "messages");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `messages`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Once the transaction has ended, a full checkpoint moves the write-ahead log into the
      // database file, so VACUUM can reclaim the freed pages.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when the caller holds one
      // open around this call.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MessageDao getMessageDao() {
    // Double-checked locking. The volatile field lets later calls skip the lock, and the second
    // check inside it stops two threads from each building a DAO.
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }
}
