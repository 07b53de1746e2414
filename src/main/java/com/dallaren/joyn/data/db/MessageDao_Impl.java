/*
 * Stores and reads message rows in the SQLite table messages through Room, mapping each
 * MessageOffline object to fourteen columns and back. Writes go through adapters and a shared
 * statement built once in the constructor; each write method opens a transaction, runs its adapter
 * or statement, marks success and ends the transaction, so a failure part way rolls the whole
 * batch back. Each read takes a pooled RoomSQLiteQuery with its arguments bound; one-shot reads
 * run it at once and release it, while LiveData reads keep it for the life of a ComputableLiveData
 * that re-runs the query whenever the invalidation tracker reports a change to messages. One
 * Converters instance encodes UUID, Date and MessageTypeE values on the way in and decodes them on
 * the way out, so both paths share one encoding.
 */
package com.dallaren.joyn.data.db;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker.Observer;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.dallaren.joyn.data.Converters;
import com.dallaren.joyn.data.model.MembershipOfferAdmin.MessageTypeE;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Room data access object for the messages table, filling in the abstract queries and writes
 * declared by MessageDao; its write helpers are created once and reused across calls, and every
 * query maps rows with the same fourteen-column layout.
 */
@SuppressWarnings("unchecked")
public class MessageDao_Impl extends MessageDao {
  /**
   * Database handle shared by all adapters, queries, transactions and the invalidation tracker
   * that LiveData reads register with.
   */
  private final RoomDatabase __db;

  /**
   * Batch insert helper whose compiled statement is reused for every entity passed to insertAll.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMessageOffline;

  /**
   * Delete helper keyed only on the Id column; the other fields of the passed entities play no
   * part in which row is removed.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMessageOffline;

  /**
   * Update helper shared by update and updateAll, so both write all fourteen columns of the row
   * matching the entity's Id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMessageOffline;

  /**
   * Reusable statement for clearing the whole table; it is acquired and released around each
   * nukeTable call rather than compiled each time.
   */
  private final SharedSQLiteStatement __preparedStmtOfNukeTable;

  /**
   * Single converter instance used for every bind and every cursor read, so a change to how it
   * encodes a UUID, Date or MessageTypeE changes both what is written and how old rows are read
   * back.
   */
  private final Converters __converters = new Converters();

  /**
   * Only builds the helpers; the SQL text they return from createQuery is compiled when a
   * statement is first acquired, not here.
   */
  public MessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessageOffline = new EntityInsertionAdapter<MessageOffline>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE makes a row that breaks a uniqueness or primary key constraint be skipped
        // silently instead of aborting the batch, so inserting a message whose key is already
        // stored leaves the stored copy unchanged. The column list order fixes the bind indices
        // used below: Id is 1, ContentUrl is 14.
        return "INSERT OR IGNORE INTO `messages`(`Id`,`PartnerId`,`InstanceId`,`Title`,`Ingress`,`Body`,`IconUrl`,`ImageUrl`,`SentAtUtc`,`ValidToUtc`,`IsRead`,`IsImportant`,`Type`,`ContentUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageOffline value) {
        final String _tmp;
        // The UUID is stored as text; when the converter yields null the column gets SQL NULL
        // rather than a string.
        _tmp = __converters.uuidToString(value.getId());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        // Partner and instance ids come from primitive getters, so they are bound directly with no
        // null branch and can never be stored as NULL from here.
        stmt.bindLong(2, value.getPartnerId());
        stmt.bindLong(3, value.getInstanceId());
        // Text columns are nullable: a null title, ingress, body, icon, image or content link is
        // written as NULL, and the readers below turn NULL back into a Java null.
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getIngress() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIngress());
        }
        if (value.getBody() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBody());
        }
        if (value.getIconUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getIconUrl());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getImageUrl());
        }
        final Long _tmp_1;
        // Dates are stored as the Long the converter produces; a null date, or a null from the
        // converter, is written as NULL so readers can tell a missing time from any number.
        _tmp_1 = __converters.dateToTimestamp(value.getSentAtUtc());
        if (_tmp_1 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_1);
        }
        final Long _tmp_2;
        _tmp_2 = __converters.dateToTimestamp(value.getValidToUtc());
        if (_tmp_2 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_2);
        }
        final int _tmp_3;
        // Booleans are stored as integers: true becomes 1 and false becomes 0, which is what the
        // IsRead = 0 count queries further down depend on.
        _tmp_3 = value.getIsRead() ? 1 : 0;
        stmt.bindLong(11, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getIsImportant() ? 1 : 0;
        stmt.bindLong(12, _tmp_4);
        final Integer _tmp_5;
        // The message type is stored as the Integer from the converter; the read queries that
        // filter on Type compare against this stored number.
        _tmp_5 = __converters.toInt(value.getType());
        if (_tmp_5 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_5);
        }
        if (value.getContentUrl() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getContentUrl());
        }
      }
    };
    // Deletes by Id only; an entity whose Id matches no row changes nothing and raises no error.
    this.__deletionAdapterOfMessageOffline = new EntityDeletionOrUpdateAdapter<MessageOffline>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `messages` WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageOffline value) {
        // Only placeholder 1 exists here; if the Id converts to null, Id = NULL matches no row, so
        // nothing is deleted for that entity.
        final String _tmp;
        _tmp = __converters.uuidToString(value.getId());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
      }
    };
    this.__updateAdapterOfMessageOffline = new EntityDeletionOrUpdateAdapter<MessageOffline>(__db) {
      @Override
      public String createQuery() {
        // Fifteen placeholders: fourteen SET values in column-list order plus the Id in the WHERE
        // clause. OR REPLACE means that if the new values clash with a uniqueness constraint on
        // another row, that other row is deleted so this update can proceed.
        return "UPDATE OR REPLACE `messages` SET `Id` = ?,`PartnerId` = ?,`InstanceId` = ?,`Title` = ?,`Ingress` = ?,`Body` = ?,`IconUrl` = ?,`ImageUrl` = ?,`SentAtUtc` = ?,`ValidToUtc` = ?,`IsRead` = ?,`IsImportant` = ?,`Type` = ?,`ContentUrl` = ? WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageOffline value) {
        // Indices 1 to 14 follow the same order as the insert binding, so a change to the column
        // list must be made in both the insert and update bindings together.
        final String _tmp;
        _tmp = __converters.uuidToString(value.getId());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        stmt.bindLong(2, value.getPartnerId());
        stmt.bindLong(3, value.getInstanceId());
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getIngress() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIngress());
        }
        if (value.getBody() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBody());
        }
        if (value.getIconUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getIconUrl());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getImageUrl());
        }
        final Long _tmp_1;
        _tmp_1 = __converters.dateToTimestamp(value.getSentAtUtc());
        if (_tmp_1 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_1);
        }
        final Long _tmp_2;
        _tmp_2 = __converters.dateToTimestamp(value.getValidToUtc());
        if (_tmp_2 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_2);
        }
        final int _tmp_3;
        _tmp_3 = value.getIsRead() ? 1 : 0;
        stmt.bindLong(11, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getIsImportant() ? 1 : 0;
        stmt.bindLong(12, _tmp_4);
        final Integer _tmp_5;
        _tmp_5 = __converters.toInt(value.getType());
        if (_tmp_5 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_5);
        }
        if (value.getContentUrl() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getContentUrl());
        }
        final String _tmp_6;
        // The Id is bound a second time at index 15 for the WHERE clause, so the row to change is
        // found by the entity's own Id; an entity whose Id is not stored updates nothing.
        _tmp_6 = __converters.uuidToString(value.getId());
        if (_tmp_6 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_6);
        }
      }
    };
    // Shared statement that removes every row in messages, with no WHERE clause and no arguments.
    this.__preparedStmtOfNukeTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM messages";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(Iterable<MessageOffline> messages) {
    // Beginning the transaction before the adapter runs also makes the many single-row inserts
    // commit once instead of once per row.
    __db.beginTransaction();
    try {
      // The adapter acquires its statement, binds and executes it once per element in iteration
      // order, and releases it; row ids it gets back are discarded here.
      __insertionAdapterOfMessageOffline.insert(messages);
      // Success is marked only after every element was inserted; if the adapter throws, this line
      // is skipped and endTransaction rolls the batch back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs whether or not the insert threw, so the transaction is always closed and the database
      // is never left locked by this call.
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(Iterable<MessageOffline> messages) {
    __db.beginTransaction();
    try {
      __updateAdapterOfMessageOffline.handleMultiple(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(MessageOffline... messages) {
    __db.beginTransaction();
    try {
      // Each entity runs the DELETE once; a failure on any of them leaves success unmarked, so
      // earlier deletions in the same call are rolled back too.
      __deletionAdapterOfMessageOffline.handleMultiple(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(MessageOffline... messages) {
    __db.beginTransaction();
    try {
      __updateAdapterOfMessageOffline.handleMultiple(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsertAll(Iterable<MessageOffline> messages) {
    __db.beginTransaction();
    try {
      // Any beginTransaction made inside the inherited logic, for example through insertAll or
      // updateAll on this object, nests inside this outer transaction, and nothing is committed
      // until this outer one ends successfully.
      super.upsertAll(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void nukeTable() {
    // The shared statement is taken before the transaction starts and handed back only after it
    // ends, so the same compiled DELETE can be reused by the next call.
    final SupportSQLiteStatement _stmt = __preparedStmtOfNukeTable.acquire();
    __db.beginTransaction();
    try {
      // Runs the DELETE; the number of removed rows it returns is not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally so the shared statement is returned even when the delete or the commit
      // throws; skipping this would keep it marked as in use.
      __preparedStmtOfNukeTable.release(_stmt);
    }
  }

  @Override
  public LiveData<List<MessageOffline>> getAllMessages(MessageTypeE type) {
    // In SQLite NULL sorts below any value, so with DESC rows whose SentAtUtc is NULL come last;
    // for times 300, NULL and 500 the order is 500, 300, then the NULL row.
    final String _sql = "SELECT * FROM messages WHERE Type=? ORDER BY SentAtUtc DESC";
    // Takes a pooled query sized for one argument; the binding made here is kept and reused by
    // every later recompute of this LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final Integer _tmp;
    // If the converter yields null, NULL is bound and Type = NULL is never true in SQL, so the
    // list is empty instead of holding untyped rows.
    _tmp = __converters.toInt(type);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    // ComputableLiveData calls compute on a background executor when the LiveData becomes active
    // and again after each invalidate, delivering each fresh list to observers.
    return new ComputableLiveData<List<MessageOffline>>() {
      // Held in a field because the tracker keeps only a weak reference; this field keeps the
      // observer alive exactly as long as this LiveData object is reachable.
      private Observer _observer;

      @Override
      protected List<MessageOffline> compute() {
        // The observer is created and registered on the first compute only, so repeated recomputes
        // do not add further observers.
        if (_observer == null) {
          // Watches the messages table; any committed change to it, including ones unrelated to
          // this query's filter, marks the data stale and schedules a full re-query.
          _observer = new Observer("messages") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          // Weak registration lets the tracker drop the observer once this LiveData is
          // garbage-collected, so an abandoned query stops being refreshed without an explicit
          // unregister call.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Runs the already-bound statement; every recompute reads the whole matching set again,
        // not just the changed rows.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name before the loop; a table missing any of these
          // columns makes the lookup throw rather than silently reading the wrong field.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
          final int _cursorIndexOfPartnerId = _cursor.getColumnIndexOrThrow("PartnerId");
          final int _cursorIndexOfInstanceId = _cursor.getColumnIndexOrThrow("InstanceId");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
          final int _cursorIndexOfIngress = _cursor.getColumnIndexOrThrow("Ingress");
          final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
          final int _cursorIndexOfIconUrl = _cursor.getColumnIndexOrThrow("IconUrl");
          final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("ImageUrl");
          final int _cursorIndexOfSentAtUtc = _cursor.getColumnIndexOrThrow("SentAtUtc");
          final int _cursorIndexOfValidToUtc = _cursor.getColumnIndexOrThrow("ValidToUtc");
          final int _cursorIndexOfIsRead = _cursor.getColumnIndexOrThrow("IsRead");
          final int _cursorIndexOfIsImportant = _cursor.getColumnIndexOrThrow("IsImportant");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
          final int _cursorIndexOfContentUrl = _cursor.getColumnIndexOrThrow("ContentUrl");
          // Sized from the row count so the list does not regrow while rows are added; an empty
          // result gives an empty list, never null.
          final List<MessageOffline> _result = new ArrayList<MessageOffline>(_cursor.getCount());
          // Walks the cursor from before the first row; items keep the newest-first order the SQL
          // imposed.
          while(_cursor.moveToNext()) {
            final MessageOffline _item;
            final UUID _tmpId;
            final String _tmp;
            // The stored text Id is handed to the converter, which rebuilds the UUID; a NULL
            // column arrives as a null string.
            _tmp = _cursor.getString(_cursorIndexOfId);
            _tmpId = __converters.fromString(_tmp);
            final int _tmpPartnerId;
            // PartnerId is read as a 32-bit int and InstanceId as a 64-bit long, matching the
            // widths bound on insert.
            _tmpPartnerId = _cursor.getInt(_cursorIndexOfPartnerId);
            final long _tmpInstanceId;
            _tmpInstanceId = _cursor.getLong(_cursorIndexOfInstanceId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpIngress;
            _tmpIngress = _cursor.getString(_cursorIndexOfIngress);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final String _tmpIconUrl;
            _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final Date _tmpSentAtUtc;
            final Long _tmp_1;
            // getLong has no way to report NULL, so the column is checked first and a missing time
            // stays null when passed to the converter.
            if (_cursor.isNull(_cursorIndexOfSentAtUtc)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfSentAtUtc);
            }
            _tmpSentAtUtc = __converters.fromTimestamp(_tmp_1);
            final Date _tmpValidToUtc;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfValidToUtc)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfValidToUtc);
            }
            _tmpValidToUtc = __converters.fromTimestamp(_tmp_2);
            final boolean _tmpIsRead;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsRead);
            // Any non-zero stored value counts as true; 1 written by the adapters reads back as
            // true, and a stored 2 would too.
            _tmpIsRead = _tmp_3 != 0;
            final boolean _tmpIsImportant;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsImportant);
            _tmpIsImportant = _tmp_4 != 0;
            final MessageTypeE _tmpType;
            final Integer _tmp_5;
            // Same NULL check as for the dates, so a missing type is passed to the converter as
            // null rather than as 0.
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getInt(_cursorIndexOfType);
            }
            _tmpType = __converters.fromInt(_tmp_5);
            final String _tmpContentUrl;
            _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
            // Arguments follow the constructor's parameter order, which matches the column order
            // above; swapping two same-typed columns here would compile but mix up fields.
            _item = new MessageOffline(_tmpId,_tmpPartnerId,_tmpInstanceId,_tmpTitle,_tmpIngress,_tmpBody,_tmpIconUrl,_tmpImageUrl,_tmpSentAtUtc,_tmpValidToUtc,_tmpIsRead,_tmpIsImportant,_tmpType,_tmpContentUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a column lookup or conversion throws
          // mid-loop.
          _cursor.close();
        }
      }

      // The pooled query is returned only when this LiveData object is finalized, because every
      // recompute needs the same bound statement until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<MessageOffline>> getAllOffers() {
    final String _sql = "SELECT * FROM messages WHERE Type=1 OR Type=3 ORDER BY SentAtUtc DESC";
    // No placeholders, so nothing is bound; the pooled query is still held until finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<MessageOffline>>() {
      private Observer _observer;

      @Override
      protected List<MessageOffline> compute() {
        if (_observer == null) {
          _observer = new Observer("messages") {
            // Any change to messages, even of a row outside the 1 or 3 filter, triggers a
            // re-query.
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
          final int _cursorIndexOfPartnerId = _cursor.getColumnIndexOrThrow("PartnerId");
          final int _cursorIndexOfInstanceId = _cursor.getColumnIndexOrThrow("InstanceId");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
          final int _cursorIndexOfIngress = _cursor.getColumnIndexOrThrow("Ingress");
          final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
          final int _cursorIndexOfIconUrl = _cursor.getColumnIndexOrThrow("IconUrl");
          final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("ImageUrl");
          final int _cursorIndexOfSentAtUtc = _cursor.getColumnIndexOrThrow("SentAtUtc");
          final int _cursorIndexOfValidToUtc = _cursor.getColumnIndexOrThrow("ValidToUtc");
          final int _cursorIndexOfIsRead = _cursor.getColumnIndexOrThrow("IsRead");
          final int _cursorIndexOfIsImportant = _cursor.getColumnIndexOrThrow("IsImportant");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
          final int _cursorIndexOfContentUrl = _cursor.getColumnIndexOrThrow("ContentUrl");
          // A table with no rows of type 1 or 3 yields an empty list, not a null value.
          final List<MessageOffline> _result = new ArrayList<MessageOffline>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MessageOffline _item;
            final UUID _tmpId;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfId);
            _tmpId = __converters.fromString(_tmp);
            final int _tmpPartnerId;
            _tmpPartnerId = _cursor.getInt(_cursorIndexOfPartnerId);
            final long _tmpInstanceId;
            _tmpInstanceId = _cursor.getLong(_cursorIndexOfInstanceId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpIngress;
            _tmpIngress = _cursor.getString(_cursorIndexOfIngress);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final String _tmpIconUrl;
            _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final Date _tmpSentAtUtc;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfSentAtUtc)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfSentAtUtc);
            }
            _tmpSentAtUtc = __converters.fromTimestamp(_tmp_1);
            final Date _tmpValidToUtc;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfValidToUtc)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfValidToUtc);
            }
            _tmpValidToUtc = __converters.fromTimestamp(_tmp_2);
            final boolean _tmpIsRead;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_3 != 0;
            final boolean _tmpIsImportant;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsImportant);
            _tmpIsImportant = _tmp_4 != 0;
            final MessageTypeE _tmpType;
            final Integer _tmp_5;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getInt(_cursorIndexOfType);
            }
            _tmpType = __converters.fromInt(_tmp_5);
            final String _tmpContentUrl;
            _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
            // Each row becomes a new MessageOffline object, so observers get fresh instances on
            // every recompute rather than updated old ones.
            _item = new MessageOffline(_tmpId,_tmpPartnerId,_tmpInstanceId,_tmpTitle,_tmpIngress,_tmpBody,_tmpIconUrl,_tmpImageUrl,_tmpSentAtUtc,_tmpValidToUtc,_tmpIsRead,_tmpIsImportant,_tmpType,_tmpContentUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Finalization is the only point this pooled query returns to the pool.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<MessageOffline>> getAllMessages() {
    final String _sql = "SELECT * FROM messages ORDER BY SentAtUtc DESC";
    // Zero arguments; the same query text runs unchanged on every recompute.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<MessageOffline>>() {
      private Observer _observer;

      @Override
      protected List<MessageOffline> compute() {
        if (_observer == null) {
          _observer = new Observer("messages") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          // Registered once per returned LiveData; callers asking for this list twice get two
          // separate LiveData objects, each with its own observer and query.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
          final int _cursorIndexOfPartnerId = _cursor.getColumnIndexOrThrow("PartnerId");
          final int _cursorIndexOfInstanceId = _cursor.getColumnIndexOrThrow("InstanceId");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
          final int _cursorIndexOfIngress = _cursor.getColumnIndexOrThrow("Ingress");
          final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
          final int _cursorIndexOfIconUrl = _cursor.getColumnIndexOrThrow("IconUrl");
          final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("ImageUrl");
          final int _cursorIndexOfSentAtUtc = _cursor.getColumnIndexOrThrow("SentAtUtc");
          final int _cursorIndexOfValidToUtc = _cursor.getColumnIndexOrThrow("ValidToUtc");
          final int _cursorIndexOfIsRead = _cursor.getColumnIndexOrThrow("IsRead");
          final int _cursorIndexOfIsImportant = _cursor.getColumnIndexOrThrow("IsImportant");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
          final int _cursorIndexOfContentUrl = _cursor.getColumnIndexOrThrow("ContentUrl");
          // Every row in the table is read into memory on each refresh, so the list grows with the
          // whole table.
          final List<MessageOffline> _result = new ArrayList<MessageOffline>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MessageOffline _item;
            final UUID _tmpId;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfId);
            _tmpId = __converters.fromString(_tmp);
            final int _tmpPartnerId;
            _tmpPartnerId = _cursor.getInt(_cursorIndexOfPartnerId);
            final long _tmpInstanceId;
            _tmpInstanceId = _cursor.getLong(_cursorIndexOfInstanceId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpIngress;
            _tmpIngress = _cursor.getString(_cursorIndexOfIngress);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final String _tmpIconUrl;
            _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final Date _tmpSentAtUtc;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfSentAtUtc)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfSentAtUtc);
            }
            _tmpSentAtUtc = __converters.fromTimestamp(_tmp_1);
            final Date _tmpValidToUtc;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfValidToUtc)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfValidToUtc);
            }
            _tmpValidToUtc = __converters.fromTimestamp(_tmp_2);
            final boolean _tmpIsRead;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_3 != 0;
            final boolean _tmpIsImportant;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsImportant);
            _tmpIsImportant = _tmp_4 != 0;
            final MessageTypeE _tmpType;
            final Integer _tmp_5;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getInt(_cursorIndexOfType);
            }
            _tmpType = __converters.fromInt(_tmp_5);
            final String _tmpContentUrl;
            _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
            _item = new MessageOffline(_tmpId,_tmpPartnerId,_tmpInstanceId,_tmpTitle,_tmpIngress,_tmpBody,_tmpIconUrl,_tmpImageUrl,_tmpSentAtUtc,_tmpValidToUtc,_tmpIsRead,_tmpIsImportant,_tmpType,_tmpContentUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after each recompute while the query object itself stays bound
          // and unreleased.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<MessageOffline>> getForPartner(int partnerId, MessageTypeE type) {
    final String _sql = "SELECT * FROM messages WHERE PartnerId=? AND Type=? ORDER BY SentAtUtc DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // Placeholders are filled in textual order: the partner id first, then the type.
    int _argIndex = 1;
    _statement.bindLong(_argIndex, partnerId);
    _argIndex = 2;
    final Integer _tmp;
    // A type that converts to null binds NULL, which makes the whole filter false and the list
    // empty whatever the partner id.
    _tmp = __converters.toInt(type);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    return new ComputableLiveData<List<MessageOffline>>() {
      private Observer _observer;

      @Override
      protected List<MessageOffline> compute() {
        if (_observer == null) {
          _observer = new Observer("messages") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
          final int _cursorIndexOfPartnerId = _cursor.getColumnIndexOrThrow("PartnerId");
          final int _cursorIndexOfInstanceId = _cursor.getColumnIndexOrThrow("InstanceId");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
          final int _cursorIndexOfIngress = _cursor.getColumnIndexOrThrow("Ingress");
          final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
          final int _cursorIndexOfIconUrl = _cursor.getColumnIndexOrThrow("IconUrl");
          final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("ImageUrl");
          final int _cursorIndexOfSentAtUtc = _cursor.getColumnIndexOrThrow("SentAtUtc");
          final int _cursorIndexOfValidToUtc = _cursor.getColumnIndexOrThrow("ValidToUtc");
          final int _cursorIndexOfIsRead = _cursor.getColumnIndexOrThrow("IsRead");
          final int _cursorIndexOfIsImportant = _cursor.getColumnIndexOrThrow("IsImportant");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
          final int _cursorIndexOfContentUrl = _cursor.getColumnIndexOrThrow("ContentUrl");
          final List<MessageOffline> _result = new ArrayList<MessageOffline>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MessageOffline _item;
            final UUID _tmpId;
            // The bound type already uses the name _tmp in this method, so the per-row locals
            // start at _tmp_1; the values read are the same as in the other list queries.
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfId);
            _tmpId = __converters.fromString(_tmp_1);
            final int _tmpPartnerId;
            _tmpPartnerId = _cursor.getInt(_cursorIndexOfPartnerId);
            final long _tmpInstanceId;
            _tmpInstanceId = _cursor.getLong(_cursorIndexOfInstanceId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpIngress;
            _tmpIngress = _cursor.getString(_cursorIndexOfIngress);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final String _tmpIconUrl;
            _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final Date _tmpSentAtUtc;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfSentAtUtc)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfSentAtUtc);
            }
            _tmpSentAtUtc = __converters.fromTimestamp(_tmp_2);
            final Date _tmpValidToUtc;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfValidToUtc)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfValidToUtc);
            }
            _tmpValidToUtc = __converters.fromTimestamp(_tmp_3);
            final boolean _tmpIsRead;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_4 != 0;
            final boolean _tmpIsImportant;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsImportant);
            _tmpIsImportant = _tmp_5 != 0;
            final MessageTypeE _tmpType;
            final Integer _tmp_6;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getInt(_cursorIndexOfType);
            }
            // The type read back should equal the filtered type for every row, since the query
            // only returns rows whose Type matched the bound number.
            _tmpType = __converters.fromInt(_tmp_6);
            final String _tmpContentUrl;
            _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
            _item = new MessageOffline(_tmpId,_tmpPartnerId,_tmpInstanceId,_tmpTitle,_tmpIngress,_tmpBody,_tmpIconUrl,_tmpImageUrl,_tmpSentAtUtc,_tmpValidToUtc,_tmpIsRead,_tmpIsImportant,_tmpType,_tmpContentUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released only on finalization, which also keeps the partner id and type bound for all
        // recomputes.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<MessageOffline>> getAllForPartner(int partnerId) {
    final String _sql = "SELECT * FROM messages WHERE PartnerId=? ORDER BY SentAtUtc DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The partner id is bound once here; asking for a different partner needs a new call and a new
    // LiveData.
    _statement.bindLong(_argIndex, partnerId);
    return new ComputableLiveData<List<MessageOffline>>() {
      private Observer _observer;

      @Override
      protected List<MessageOffline> compute() {
        if (_observer == null) {
          _observer = new Observer("messages") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
          final int _cursorIndexOfPartnerId = _cursor.getColumnIndexOrThrow("PartnerId");
          final int _cursorIndexOfInstanceId = _cursor.getColumnIndexOrThrow("InstanceId");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
          final int _cursorIndexOfIngress = _cursor.getColumnIndexOrThrow("Ingress");
          final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
          final int _cursorIndexOfIconUrl = _cursor.getColumnIndexOrThrow("IconUrl");
          final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("ImageUrl");
          final int _cursorIndexOfSentAtUtc = _cursor.getColumnIndexOrThrow("SentAtUtc");
          final int _cursorIndexOfValidToUtc = _cursor.getColumnIndexOrThrow("ValidToUtc");
          final int _cursorIndexOfIsRead = _cursor.getColumnIndexOrThrow("IsRead");
          final int _cursorIndexOfIsImportant = _cursor.getColumnIndexOrThrow("IsImportant");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
          final int _cursorIndexOfContentUrl = _cursor.getColumnIndexOrThrow("ContentUrl");
          // A partner with no messages yields an empty list.
          final List<MessageOffline> _result = new ArrayList<MessageOffline>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MessageOffline _item;
            final UUID _tmpId;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfId);
            _tmpId = __converters.fromString(_tmp);
            final int _tmpPartnerId;
            _tmpPartnerId = _cursor.getInt(_cursorIndexOfPartnerId);
            final long _tmpInstanceId;
            _tmpInstanceId = _cursor.getLong(_cursorIndexOfInstanceId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpIngress;
            _tmpIngress = _cursor.getString(_cursorIndexOfIngress);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final String _tmpIconUrl;
            _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final Date _tmpSentAtUtc;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfSentAtUtc)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfSentAtUtc);
            }
            _tmpSentAtUtc = __converters.fromTimestamp(_tmp_1);
            final Date _tmpValidToUtc;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfValidToUtc)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfValidToUtc);
            }
            _tmpValidToUtc = __converters.fromTimestamp(_tmp_2);
            final boolean _tmpIsRead;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_3 != 0;
            final boolean _tmpIsImportant;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsImportant);
            _tmpIsImportant = _tmp_4 != 0;
            final MessageTypeE _tmpType;
            final Integer _tmp_5;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getInt(_cursorIndexOfType);
            }
            _tmpType = __converters.fromInt(_tmp_5);
            final String _tmpContentUrl;
            _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
            _item = new MessageOffline(_tmpId,_tmpPartnerId,_tmpInstanceId,_tmpTitle,_tmpIngress,_tmpBody,_tmpIconUrl,_tmpImageUrl,_tmpSentAtUtc,_tmpValidToUtc,_tmpIsRead,_tmpIsImportant,_tmpType,_tmpContentUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<MessageOffline>> getOffersForPartner(int partnerId) {
    // The parentheses are required: SQL binds AND tighter than OR, so without them a row of type 3
    // from any partner would also pass.
    final String _sql = "SELECT * FROM messages WHERE PartnerId=? AND (Type=1 OR Type=3) ORDER BY SentAtUtc DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Only the partner id is bound; the two type numbers are fixed in the SQL text.
    _statement.bindLong(_argIndex, partnerId);
    return new ComputableLiveData<List<MessageOffline>>() {
      private Observer _observer;

      @Override
      protected List<MessageOffline> compute() {
        if (_observer == null) {
          _observer = new Observer("messages") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
          final int _cursorIndexOfPartnerId = _cursor.getColumnIndexOrThrow("PartnerId");
          final int _cursorIndexOfInstanceId = _cursor.getColumnIndexOrThrow("InstanceId");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
          final int _cursorIndexOfIngress = _cursor.getColumnIndexOrThrow("Ingress");
          final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
          final int _cursorIndexOfIconUrl = _cursor.getColumnIndexOrThrow("IconUrl");
          final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("ImageUrl");
          final int _cursorIndexOfSentAtUtc = _cursor.getColumnIndexOrThrow("SentAtUtc");
          final int _cursorIndexOfValidToUtc = _cursor.getColumnIndexOrThrow("ValidToUtc");
          final int _cursorIndexOfIsRead = _cursor.getColumnIndexOrThrow("IsRead");
          final int _cursorIndexOfIsImportant = _cursor.getColumnIndexOrThrow("IsImportant");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
          final int _cursorIndexOfContentUrl = _cursor.getColumnIndexOrThrow("ContentUrl");
          final List<MessageOffline> _result = new ArrayList<MessageOffline>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MessageOffline _item;
            final UUID _tmpId;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfId);
            _tmpId = __converters.fromString(_tmp);
            final int _tmpPartnerId;
            _tmpPartnerId = _cursor.getInt(_cursorIndexOfPartnerId);
            final long _tmpInstanceId;
            _tmpInstanceId = _cursor.getLong(_cursorIndexOfInstanceId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpIngress;
            _tmpIngress = _cursor.getString(_cursorIndexOfIngress);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final String _tmpIconUrl;
            _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final Date _tmpSentAtUtc;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfSentAtUtc)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfSentAtUtc);
            }
            _tmpSentAtUtc = __converters.fromTimestamp(_tmp_1);
            final Date _tmpValidToUtc;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfValidToUtc)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfValidToUtc);
            }
            _tmpValidToUtc = __converters.fromTimestamp(_tmp_2);
            final boolean _tmpIsRead;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_3 != 0;
            final boolean _tmpIsImportant;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsImportant);
            _tmpIsImportant = _tmp_4 != 0;
            final MessageTypeE _tmpType;
            final Integer _tmp_5;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getInt(_cursorIndexOfType);
            }
            _tmpType = __converters.fromInt(_tmp_5);
            final String _tmpContentUrl;
            _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
            _item = new MessageOffline(_tmpId,_tmpPartnerId,_tmpInstanceId,_tmpTitle,_tmpIngress,_tmpBody,_tmpIconUrl,_tmpImageUrl,_tmpSentAtUtc,_tmpValidToUtc,_tmpIsRead,_tmpIsImportant,_tmpType,_tmpContentUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public Date getLastMessageDate() {
    // With DESC, NULL times sort last, so the first row holds a real time whenever at least one
    // row has one; e.g. times 10, NULL and 40 give 40.
    final String _sql = "SELECT SentAtUtc FROM messages ORDER BY SentAtUtc DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final Date _result;
      // An empty table gives no first row, and the method returns null.
      if(_cursor.moveToFirst()) {
        final Long _tmp;
        // If even the first row's time is NULL, meaning every row has a NULL time, null is handed
        // to the converter for the result.
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = __converters.fromTimestamp(_tmp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released at once after the cursor closes, because no LiveData keeps this one-shot query.
      _statement.release();
    }
  }

  @Override
  public LiveData<Integer> getUnreadMessages() {
    // Matches rows written with a false read flag, which the adapters store as 0; a row with a
    // NULL flag would not be counted.
    final String _sql = "SELECT COUNT(*) from messages WHERE IsRead = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<Integer>() {
      private Observer _observer;

      @Override
      protected Integer compute() {
        if (_observer == null) {
          _observer = new Observer("messages") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          // COUNT(*) gives exactly one row; with three unread messages the first column is 3 and
          // that value is emitted.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            // Without a first row the LiveData emits null instead of a number.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Keeps the pooled query until this LiveData is finalized, like the list queries.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public int getUnreadMessagesSync() {
    final String _sql = "SELECT COUNT(*) from messages WHERE IsRead = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // Returns a primitive, so there is no null case here; the else branch gives 0.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int unseenMessages(int partnerId, MessageTypeE type) {
    final String _sql = "SELECT COUNT(*) from messages WHERE IsRead = 0 AND PartnerId=? AND Type=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, partnerId);
    _argIndex = 2;
    final Integer _tmp;
    // A type that converts to null binds NULL, so Type = NULL matches nothing and the count is 0.
    _tmp = __converters.toInt(type);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released right after use, as this query is not shared with any LiveData.
      _statement.release();
    }
  }

  @Override
  public int unseenMessages(int partnerId) {
    final String _sql = "SELECT COUNT(*) from messages WHERE IsRead = 0 AND PartnerId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, partnerId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // The single COUNT row always holds a number, which is returned as is.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Integer> getCountMessages() {
    final String _sql = "SELECT COUNT(*) from messages";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<Integer>() {
      private Observer _observer;

      @Override
      protected Integer compute() {
        if (_observer == null) {
          _observer = new Observer("messages") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          // Inserts, updates and deletes through this DAO all change the messages table, so each
          // committed one leads to a new count.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<MessageOffline> getMessage(UUID id) {
    // The lower-case id still refers to the Id column because SQLite column names are
    // case-insensitive; LIMIT 1 stops after the first match.
    final String _sql = "SELECT * FROM messages WHERE id=? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final String _tmp;
    // The UUID is encoded with the same converter used when rows were written, so the text
    // compared here matches the stored text; a null from the converter binds NULL and no row can
    // match.
    _tmp = __converters.uuidToString(id);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    return new ComputableLiveData<MessageOffline>() {
      private Observer _observer;

      @Override
      protected MessageOffline compute() {
        if (_observer == null) {
          _observer = new Observer("messages") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
          final int _cursorIndexOfPartnerId = _cursor.getColumnIndexOrThrow("PartnerId");
          final int _cursorIndexOfInstanceId = _cursor.getColumnIndexOrThrow("InstanceId");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
          final int _cursorIndexOfIngress = _cursor.getColumnIndexOrThrow("Ingress");
          final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("Body");
          final int _cursorIndexOfIconUrl = _cursor.getColumnIndexOrThrow("IconUrl");
          final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("ImageUrl");
          final int _cursorIndexOfSentAtUtc = _cursor.getColumnIndexOrThrow("SentAtUtc");
          final int _cursorIndexOfValidToUtc = _cursor.getColumnIndexOrThrow("ValidToUtc");
          final int _cursorIndexOfIsRead = _cursor.getColumnIndexOrThrow("IsRead");
          final int _cursorIndexOfIsImportant = _cursor.getColumnIndexOrThrow("IsImportant");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
          final int _cursorIndexOfContentUrl = _cursor.getColumnIndexOrThrow("ContentUrl");
          // Holds the single mapped message, or null when the query found no row.
          final MessageOffline _result;
          // Only the first row is read; when none exists, for example after the message is
          // deleted, observers receive null.
          if(_cursor.moveToFirst()) {
            final UUID _tmpId;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfId);
            _tmpId = __converters.fromString(_tmp_1);
            final int _tmpPartnerId;
            _tmpPartnerId = _cursor.getInt(_cursorIndexOfPartnerId);
            final long _tmpInstanceId;
            _tmpInstanceId = _cursor.getLong(_cursorIndexOfInstanceId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpIngress;
            _tmpIngress = _cursor.getString(_cursorIndexOfIngress);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final String _tmpIconUrl;
            _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final Date _tmpSentAtUtc;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfSentAtUtc)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfSentAtUtc);
            }
            _tmpSentAtUtc = __converters.fromTimestamp(_tmp_2);
            final Date _tmpValidToUtc;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfValidToUtc)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfValidToUtc);
            }
            _tmpValidToUtc = __converters.fromTimestamp(_tmp_3);
            final boolean _tmpIsRead;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp_4 != 0;
            final boolean _tmpIsImportant;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsImportant);
            _tmpIsImportant = _tmp_5 != 0;
            final MessageTypeE _tmpType;
            final Integer _tmp_6;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getInt(_cursorIndexOfType);
            }
            _tmpType = __converters.fromInt(_tmp_6);
            final String _tmpContentUrl;
            _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
            // Builds the message with the same field order used by the list queries.
            _result = new MessageOffline(_tmpId,_tmpPartnerId,_tmpInstanceId,_tmpTitle,_tmpIngress,_tmpBody,_tmpIconUrl,_tmpImageUrl,_tmpSentAtUtc,_tmpValidToUtc,_tmpIsRead,_tmpIsImportant,_tmpType,_tmpContentUrl);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound id stays in the pooled query until this LiveData is finalized, so every
        // recompute looks up the same message.
        _statement.release();
      }
    }.getLiveData();
  }
}
