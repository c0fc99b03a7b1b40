/*
 * Implements PointDataDao on a Room database with two tables: PointData, one row per pen point,
 * and QueryTimeStamp, download times per user and page. Writes go through insert and update
 * adapters and shared delete statements, each inside a transaction; reads bind arguments to a
 * pooled query, map cursor columns to entities by name and release the query afterwards. Two
 * methods return Flowables that rerun their query when PointData changes. Booleans are stored as 1
 * and 0, and null strings bind as SQL NULL.
 */
package com.telveria.smartpen.db;

import android.database.Cursor;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.rxjava3.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PointDataDao_Impl implements PointDataDao {
  // The database every statement runs on; each method except the two Flowables asserts this thread
  // is not inside a suspending transaction before touching it.
  private final RoomDatabase __db;

  // INSERT OR REPLACE: a row whose id already exists is overwritten instead of failing the insert.
  private final EntityInsertionAdapter<PointDataEntity> __insertionAdapterOfPointDataEntity;

  // Same replace rule for QueryTimeStamp, so saving the times of a page again overwrites the row
  // it conflicts with.
  private final EntityInsertionAdapter<QueryTimeStampEntity> __insertionAdapterOfQueryTimeStampEntity;

  // Updates PointData rows found by id; UPDATE OR ABORT stops the statement on a constraint
  // conflict.
  private final EntityDeletionOrUpdateAdapter<PointDataEntity> __updateAdapterOfPointDataEntity;

  // Delete statements compiled once and lent out per call; each acquire must be paired with a
  // release.
  private final SharedSQLiteStatement __preparedStmtOfDeletePointData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDownloadTimeStamp;

  // Takes the database this DAO belongs to; nothing is queried here.
  public PointDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Each adapter and statement compiles its SQL on first use and reuses it afterwards.
    this.__insertionAdapterOfPointDataEntity = new EntityInsertionAdapter<PointDataEntity>(__db) {
      @Override
      public String createQuery() {
        // Eighteen columns in a fixed order; bind below numbers its values in the same order.
        return "INSERT OR REPLACE INTO `PointData` (`id`,`pi`,`pt`,`x`,`y`,`w`,`si`,`ei`,`ts`,`se`,`fc`,`tk`,`sid`,`online`,`userId`,`deviceId`,`sync`,`sync2`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PointDataEntity value) {
        // Positions 1 to 18 follow the column list: id first, sync2 last.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.pi);
        stmt.bindLong(3, value.pt);
        // x, y and w are floats bound as doubles; widening loses nothing.
        stmt.bindDouble(4, value.x);
        stmt.bindDouble(5, value.y);
        stmt.bindDouble(6, value.w);
        stmt.bindLong(7, value.si);
        stmt.bindLong(8, value.ei);
        stmt.bindLong(9, value.ts);
        stmt.bindLong(10, value.se);
        stmt.bindLong(11, value.fc);
        stmt.bindLong(12, value.tk);
        // sid, userId and deviceId are the only nullable columns written here; a null field binds
        // SQL NULL.
        if (value.sid == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.sid);
        }
        stmt.bindLong(14, value.online);
        if (value.userId == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.userId);
        }
        if (value.deviceId == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.deviceId);
        }
        // Booleans are stored as 1 or 0, the values the sync queries below compare with.
        final int _tmp = value.sync ? 1 : 0;
        stmt.bindLong(17, _tmp);
        final int _tmp_1 = value.sync2 ? 1 : 0;
        stmt.bindLong(18, _tmp_1);
      }
    };
    // Writes QueryTimeStamp rows; the bindings below follow its five-column list.
    this.__insertionAdapterOfQueryTimeStampEntity = new EntityInsertionAdapter<QueryTimeStampEntity>(__db) {
      @Override
      public String createQuery() {
        // pageId is the one numeric column; paperType and both time stamps are stored as text.
        return "INSERT OR REPLACE INTO `QueryTimeStamp` (`userId`,`pageId`,`paperType`,`studentLastTimeStamp`,`teacherLastTimeStamp`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QueryTimeStampEntity value) {
        // userId, paperType and both time stamps may be null and then store NULL.
        if (value.userId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.userId);
        }
        stmt.bindLong(2, value.pageId);
        // A null paperType stores NULL, which no later lookup with paperType = ? can match.
        if (value.paperType == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.paperType);
        }
        if (value.studentLastTimeStamp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.studentLastTimeStamp);
        }
        if (value.teacherLastTimeStamp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.teacherLastTimeStamp);
        }
      }
    };
    // Writes existing PointData rows back in place, matched by id.
    this.__updateAdapterOfPointDataEntity = new EntityDeletionOrUpdateAdapter<PointDataEntity>(__db) {
      @Override
      public String createQuery() {
        // Sets all 18 columns, id included, and finds the row by the 19th parameter.
        return "UPDATE OR ABORT `PointData` SET `id` = ?,`pi` = ?,`pt` = ?,`x` = ?,`y` = ?,`w` = ?,`si` = ?,`ei` = ?,`ts` = ?,`se` = ?,`fc` = ?,`tk` = ?,`sid` = ?,`online` = ?,`userId` = ?,`deviceId` = ?,`sync` = ?,`sync2` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PointDataEntity value) {
        // Same eighteen bindings as the insert, in the same order.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.pi);
        stmt.bindLong(3, value.pt);
        stmt.bindDouble(4, value.x);
        stmt.bindDouble(5, value.y);
        stmt.bindDouble(6, value.w);
        stmt.bindLong(7, value.si);
        stmt.bindLong(8, value.ei);
        stmt.bindLong(9, value.ts);
        stmt.bindLong(10, value.se);
        stmt.bindLong(11, value.fc);
        stmt.bindLong(12, value.tk);
        if (value.sid == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.sid);
        }
        stmt.bindLong(14, value.online);
        if (value.userId == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.userId);
        }
        if (value.deviceId == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.deviceId);
        }
        final int _tmp = value.sync ? 1 : 0;
        stmt.bindLong(17, _tmp);
        final int _tmp_1 = value.sync2 ? 1 : 0;
        stmt.bindLong(18, _tmp_1);
        // The 19th parameter repeats the id, so the row keeps its key.
        stmt.bindLong(19, value.id);
      }
    };
    this.__preparedStmtOfDeletePointData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // online picks real-time rows (1) or batch rows (0); the other three conditions narrow to
        // one user's page. Example: user u, pi 3, pt 1, online true removes only u's real-time
        // points on page 3 of type 1.
        final String _query = "DELETE FROM PointData WHERE userId = ? AND pi = ? AND pt = ? AND online = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDownloadTimeStamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes the stored download times for one user, page and paper type.
        final String _query = "DELETE FROM QueryTimeStamp WHERE userId = ? AND pageId =? and paperType = ?";
        return _query;
      }
    };
  }

  // One transaction for the whole list: every row is written, or none if one throws; an empty list
  // commits nothing.
  @Override
  public void insertPointData(final List<PointDataEntity> pointDataEntities) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws part way, endTransaction runs without setTransactionSuccessful and
    // rolls back what was written.
    __db.beginTransaction();
    try {
      // Each entity is bound in turn to the one compiled insert.
      __insertionAdapterOfPointDataEntity.insert(pointDataEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Writes or replaces one time stamp row in its own transaction.
  @Override
  public void insertQueryTimeStamp(final QueryTimeStampEntity queryTimeStampEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfQueryTimeStampEntity.insert(queryTimeStampEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates each entity by id in one transaction; an entity whose id is not in the table changes
  // nothing and raises no error.
  @Override
  public void updatePointData(final List<PointDataEntity> pointDataEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the update for each entity and sums the rows changed; the sum isn't
      // returned here.
      __updateAdapterOfPointDataEntity.handleMultiple(pointDataEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Binds the four conditions, deletes inside a transaction and returns the count removed, 0 when
  // nothing matched.
  @Override
  public int deletePointData(final String userId, final long pi, final int pt,
      final boolean online) {
    __db.assertNotSuspendingTransaction();
    // Returned to the shared slot in finally, even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePointData.acquire();
    int _argIndex = 1;
    // A null userId binds NULL, and since NULL = NULL is not true in SQL, such a call deletes
    // nothing.
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, pi);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, pt);
    _argIndex = 4;
    // true matches rows stored with online 1, false those with 0.
    final int _tmp = online ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    // The transaction wraps only the execute; binding happens before it.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, so the next caller gets the statement back even on
      // failure.
      __preparedStmtOfDeletePointData.release(_stmt);
    }
  }

  // Returns the count removed; a null userId or paperType matches no row, as NULL equals nothing
  // in SQL.
  @Override
  public int deleteDownloadTimeStamp(final String userId, final long pageId,
      final String paperType) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDownloadTimeStamp.acquire();
    int _argIndex = 1;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, pageId);
    _argIndex = 3;
    if (paperType == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, paperType);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDownloadTimeStamp.release(_stmt);
    }
  }

  // Rows of a user's page with id strictly above the given one, so passing the largest id already
  // read returns only newer rows. Example: ids 5, 8 and 12 on the page with id 8 return just the
  // row 12. No ORDER BY, so their order is not promised.
  @Override
  public List<PointDataEntity> queryUpdatePointDataById(final String userId, final long pi,
      final int pt, final long id) {
    final String _sql = "SELECT * FROM PointData WHERE userId = ? AND pi = ? AND pt = ? AND id > ?";
    // Pooled query with room for 4 arguments; it is released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, pi);
    _argIndex = 3;
    _statement.bindLong(_argIndex, pt);
    _argIndex = 4;
    _statement.bindLong(_argIndex, id);
    // Asserted after binding and before the cursor opens; a call inside a suspending transaction
    // throws here.
    __db.assertNotSuspendingTransaction();
    // false: the cursor is read as is without copying, and no cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so a missing one throws at once instead of reading the wrong
      // field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPi = CursorUtil.getColumnIndexOrThrow(_cursor, "pi");
      final int _cursorIndexOfPt = CursorUtil.getColumnIndexOrThrow(_cursor, "pt");
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
      final int _cursorIndexOfW = CursorUtil.getColumnIndexOrThrow(_cursor, "w");
      final int _cursorIndexOfSi = CursorUtil.getColumnIndexOrThrow(_cursor, "si");
      final int _cursorIndexOfEi = CursorUtil.getColumnIndexOrThrow(_cursor, "ei");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfSe = CursorUtil.getColumnIndexOrThrow(_cursor, "se");
      final int _cursorIndexOfFc = CursorUtil.getColumnIndexOrThrow(_cursor, "fc");
      final int _cursorIndexOfTk = CursorUtil.getColumnIndexOrThrow(_cursor, "tk");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "online");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfSync = CursorUtil.getColumnIndexOrThrow(_cursor, "sync");
      final int _cursorIndexOfSync2 = CursorUtil.getColumnIndexOrThrow(_cursor, "sync2");
      // Sized by the row count; empty, not null, when nothing matches.
      final List<PointDataEntity> _result = new ArrayList<PointDataEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PointDataEntity _item;
        _item = new PointDataEntity();
        // Each column is read with the getter of its field's type; only sid, userId and deviceId
        // are checked for NULL.
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.pi = _cursor.getLong(_cursorIndexOfPi);
        _item.pt = _cursor.getInt(_cursorIndexOfPt);
        _item.x = _cursor.getFloat(_cursorIndexOfX);
        _item.y = _cursor.getFloat(_cursorIndexOfY);
        _item.w = _cursor.getFloat(_cursorIndexOfW);
        _item.si = _cursor.getInt(_cursorIndexOfSi);
        _item.ei = _cursor.getInt(_cursorIndexOfEi);
        _item.ts = _cursor.getLong(_cursorIndexOfTs);
        _item.se = _cursor.getLong(_cursorIndexOfSe);
        _item.fc = _cursor.getInt(_cursorIndexOfFc);
        _item.tk = _cursor.getInt(_cursorIndexOfTk);
        if (_cursor.isNull(_cursorIndexOfSid)) {
          _item.sid = null;
        } else {
          _item.sid = _cursor.getString(_cursorIndexOfSid);
        }
        // online comes back as stored: 1 for real-time points, 0 for batch.
        _item.online = _cursor.getInt(_cursorIndexOfOnline);
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _item.userId = null;
        } else {
          _item.userId = _cursor.getString(_cursorIndexOfUserId);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _item.deviceId = null;
        } else {
          _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSync);
        // Any nonzero value reads as true, for sync and sync2 alike.
        _item.sync = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSync2);
        _item.sync2 = _tmp_1 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and query are released even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Reruns the query at subscription and after each write to PointData, emitting the page's
  // largest id.
  @Override
  public Flowable<Long> subscribeUpdatePointData(final String userId, final long pi, final int pt) {
    // MAX over no rows gives one row holding NULL, which call turns into null.
    final String _sql = "SELECT MAX(id) FROM PointData WHERE userId = ? AND pi = ? AND pt = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, pi);
    _argIndex = 3;
    _statement.bindLong(_argIndex, pt);
    // false: the query is not wrapped in a transaction; the table list names what to watch for
    // changes.
    return RxRoom.createFlowable(__db, false, new String[]{"PointData"}, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // Each rerun reads with the same bound arguments.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if(_cursor.moveToFirst()) {
            final Long _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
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

      // The pooled query lives as long as this callable and is released only when the callable is
      // collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Largest id a device wrote on a page. Example: ids 4 and 9 give 9; with no rows MAX is NULL,
  // which getLong reads as 0.
  @Override
  public long nextSort(final String deviceId, final long pi, final int pt) {
    final String _sql = "SELECT MAX(id) FROM PointData WHERE deviceId = ? AND pi = ? AND pt = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null deviceId matches nothing, so the result is 0.
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, pi);
    _argIndex = 3;
    _statement.bindLong(_argIndex, pt);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // First time stamp row for a user's page and paper type, or null if none; a null userId or
  // paperType finds nothing.
  @Override
  public QueryTimeStampEntity queryDownloadTimeStamp(final String userId, final long pageId,
      final String paperType) {
    final String _sql = "SELECT * FROM QueryTimeStamp WHERE userId = ? AND pageId = ?  AND paperType = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, pageId);
    _argIndex = 3;
    if (paperType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, paperType);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // All five columns must exist in the result, or the lookup throws.
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfPageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pageId");
      final int _cursorIndexOfPaperType = CursorUtil.getColumnIndexOrThrow(_cursor, "paperType");
      final int _cursorIndexOfStudentLastTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "studentLastTimeStamp");
      final int _cursorIndexOfTeacherLastTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "teacherLastTimeStamp");
      final QueryTimeStampEntity _result;
      // Only the first row is read; LIMIT 1 already keeps any others out.
      if(_cursor.moveToFirst()) {
        _result = new QueryTimeStampEntity();
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _result.userId = null;
        } else {
          _result.userId = _cursor.getString(_cursorIndexOfUserId);
        }
        // pageId is the only field read without a NULL check.
        _result.pageId = _cursor.getLong(_cursorIndexOfPageId);
        if (_cursor.isNull(_cursorIndexOfPaperType)) {
          _result.paperType = null;
        } else {
          _result.paperType = _cursor.getString(_cursorIndexOfPaperType);
        }
        if (_cursor.isNull(_cursorIndexOfStudentLastTimeStamp)) {
          _result.studentLastTimeStamp = null;
        } else {
          _result.studentLastTimeStamp = _cursor.getString(_cursorIndexOfStudentLastTimeStamp);
        }
        if (_cursor.isNull(_cursorIndexOfTeacherLastTimeStamp)) {
          _result.teacherLastTimeStamp = null;
        } else {
          _result.teacherLastTimeStamp = _cursor.getString(_cursorIndexOfTeacherLastTimeStamp);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Rows with the given sync flag, oldest id first, across every user and page; no LIMIT, so the
  // list grows with the backlog.
  @Override
  public List<PointDataEntity> queryAllUnSyncPointData(final boolean sync) {
    final String _sql = "SELECT * FROM PointData WHERE sync = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp = sync ? 1 : 0;
    // false matches rows stored with sync 0, true those with 1.
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPi = CursorUtil.getColumnIndexOrThrow(_cursor, "pi");
      final int _cursorIndexOfPt = CursorUtil.getColumnIndexOrThrow(_cursor, "pt");
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
      final int _cursorIndexOfW = CursorUtil.getColumnIndexOrThrow(_cursor, "w");
      final int _cursorIndexOfSi = CursorUtil.getColumnIndexOrThrow(_cursor, "si");
      final int _cursorIndexOfEi = CursorUtil.getColumnIndexOrThrow(_cursor, "ei");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfSe = CursorUtil.getColumnIndexOrThrow(_cursor, "se");
      final int _cursorIndexOfFc = CursorUtil.getColumnIndexOrThrow(_cursor, "fc");
      final int _cursorIndexOfTk = CursorUtil.getColumnIndexOrThrow(_cursor, "tk");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "online");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfSync = CursorUtil.getColumnIndexOrThrow(_cursor, "sync");
      final int _cursorIndexOfSync2 = CursorUtil.getColumnIndexOrThrow(_cursor, "sync2");
      // Every matching row is loaded into this one list at once.
      final List<PointDataEntity> _result = new ArrayList<PointDataEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PointDataEntity _item;
        _item = new PointDataEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.pi = _cursor.getLong(_cursorIndexOfPi);
        _item.pt = _cursor.getInt(_cursorIndexOfPt);
        _item.x = _cursor.getFloat(_cursorIndexOfX);
        _item.y = _cursor.getFloat(_cursorIndexOfY);
        _item.w = _cursor.getFloat(_cursorIndexOfW);
        _item.si = _cursor.getInt(_cursorIndexOfSi);
        _item.ei = _cursor.getInt(_cursorIndexOfEi);
        _item.ts = _cursor.getLong(_cursorIndexOfTs);
        _item.se = _cursor.getLong(_cursorIndexOfSe);
        _item.fc = _cursor.getInt(_cursorIndexOfFc);
        _item.tk = _cursor.getInt(_cursorIndexOfTk);
        if (_cursor.isNull(_cursorIndexOfSid)) {
          _item.sid = null;
        } else {
          _item.sid = _cursor.getString(_cursorIndexOfSid);
        }
        _item.online = _cursor.getInt(_cursorIndexOfOnline);
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _item.userId = null;
        } else {
          _item.userId = _cursor.getString(_cursorIndexOfUserId);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _item.deviceId = null;
        } else {
          _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSync);
        _item.sync = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSync2);
        _item.sync2 = _tmp_2 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts every point in the table, of all users; COUNT(*) gives 0, not NULL, when the table is
  // empty.
  @Override
  public Long getAllPointDataCount() {
    final String _sql = "SELECT COUNT(*) FROM PointData";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if(_cursor.moveToFirst()) {
        final Long _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts a user's points on a page that lie strictly inside a box.
  @Override
  public Long queryAllPointDataScopeCount(final String userId, final long pi, final int pt,
      final float topx, final float topy, final float bottomx, final float bottomy) {
    // Strict bounds on all four sides: with the bindings below, a point counts only when bottomx <
    // x < topx and bottomy < y < topy, so points on an edge are left out.
    final String _sql = "SELECT COUNT(*) FROM PointData WHERE userId = ? AND pi = ? AND pt = ? AND x < ? AND x > ? AND y < ? AND y > ? ";
    // Seven arguments: one string, two numbers and four coordinates.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 7);
    int _argIndex = 1;
    // A null userId matches no row, so the count is 0.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, pi);
    _argIndex = 3;
    _statement.bindLong(_argIndex, pt);
    _argIndex = 4;
    // Bound in the SQL's order, not the parameter list's: topx, bottomx, topy, bottomy. Example:
    // topx 100 and bottomx 10 count x from above 10 to below 100.
    _statement.bindDouble(_argIndex, topx);
    _argIndex = 5;
    _statement.bindDouble(_argIndex, bottomx);
    _argIndex = 6;
    _statement.bindDouble(_argIndex, topy);
    _argIndex = 7;
    _statement.bindDouble(_argIndex, bottomy);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      if(_cursor.moveToFirst()) {
        final Long _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Emits the number of rows with the given flag at subscription and after each write to
  // PointData.
  @Override
  public Flowable<Long> subscribeUploadPointData(final boolean sync) {
    final String _sql = "SELECT COUNT(*) FROM PointData WHERE sync = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp = sync ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    // Watches PointData only, so QueryTimeStamp writes don't trigger a new count.
    return RxRoom.createFlowable(__db, false, new String[]{"PointData"}, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if(_cursor.moveToFirst()) {
            final Long _tmp_1;
            if (_cursor.isNull(0)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(0);
            }
            _result = _tmp_1;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the pooled query only when this callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One user who has waiting points: id above the given one and ts more than 500 below the given
  // ts. Example: ts 10000 admits points stamped below 9500.
  @Override
  public String queryWaitingUploadPointDataUserId(final long id, final long ts,
      final boolean sync) {
    // LIMIT 1 with no ORDER BY, so which user comes back isn't fixed when several wait.
    final String _sql = "SELECT userId FROM PointData WHERE id > ? AND ts < (? - 500) AND sync = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    // ts is bound once and the 500 is subtracted inside SQLite.
    _statement.bindLong(_argIndex, ts);
    _argIndex = 3;
    final int _tmp = sync ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // null when no row waits, and also when the row found has a NULL userId.
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same search as queryWaitingUploadPointDataUserId, also limited to one online value, 1
  // real-time or 0 batch.
  @Override
  public String queryWaitingUploadPointDataUserIdByOffline(final long id, final long ts,
      final boolean sync, final int online) {
    final String _sql = "SELECT userId FROM PointData WHERE id > ? AND ts < (? - 500) AND sync = ? AND online = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, ts);
    _argIndex = 3;
    final int _tmp = sync ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 4;
    // online binds as the int given; unlike sync it is not a boolean.
    _statement.bindLong(_argIndex, online);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Next batch for one user under the same id and 500 rules, at most limit rows, in no promised
  // order. Example: limit 200 returns up to 200 rows.
  @Override
  public List<PointDataEntity> queryNextUploadPointData(final String userId, final long id,
      final long ts, final boolean sync, final long limit) {
    final String _sql = "SELECT * FROM PointData WHERE userId = ? AND id > ? AND ts < (? - 500) And sync = ? LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, id);
    _argIndex = 3;
    _statement.bindLong(_argIndex, ts);
    _argIndex = 4;
    final int _tmp = sync ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 5;
    // limit binds as a number; SQLite treats a negative limit as no limit.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPi = CursorUtil.getColumnIndexOrThrow(_cursor, "pi");
      final int _cursorIndexOfPt = CursorUtil.getColumnIndexOrThrow(_cursor, "pt");
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
      final int _cursorIndexOfW = CursorUtil.getColumnIndexOrThrow(_cursor, "w");
      final int _cursorIndexOfSi = CursorUtil.getColumnIndexOrThrow(_cursor, "si");
      final int _cursorIndexOfEi = CursorUtil.getColumnIndexOrThrow(_cursor, "ei");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfSe = CursorUtil.getColumnIndexOrThrow(_cursor, "se");
      final int _cursorIndexOfFc = CursorUtil.getColumnIndexOrThrow(_cursor, "fc");
      final int _cursorIndexOfTk = CursorUtil.getColumnIndexOrThrow(_cursor, "tk");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "online");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfSync = CursorUtil.getColumnIndexOrThrow(_cursor, "sync");
      final int _cursorIndexOfSync2 = CursorUtil.getColumnIndexOrThrow(_cursor, "sync2");
      // Holds at most limit rows, as the LIMIT caps the cursor.
      final List<PointDataEntity> _result = new ArrayList<PointDataEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PointDataEntity _item;
        _item = new PointDataEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.pi = _cursor.getLong(_cursorIndexOfPi);
        _item.pt = _cursor.getInt(_cursorIndexOfPt);
        _item.x = _cursor.getFloat(_cursorIndexOfX);
        _item.y = _cursor.getFloat(_cursorIndexOfY);
        _item.w = _cursor.getFloat(_cursorIndexOfW);
        _item.si = _cursor.getInt(_cursorIndexOfSi);
        _item.ei = _cursor.getInt(_cursorIndexOfEi);
        _item.ts = _cursor.getLong(_cursorIndexOfTs);
        _item.se = _cursor.getLong(_cursorIndexOfSe);
        _item.fc = _cursor.getInt(_cursorIndexOfFc);
        _item.tk = _cursor.getInt(_cursorIndexOfTk);
        if (_cursor.isNull(_cursorIndexOfSid)) {
          _item.sid = null;
        } else {
          _item.sid = _cursor.getString(_cursorIndexOfSid);
        }
        _item.online = _cursor.getInt(_cursorIndexOfOnline);
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _item.userId = null;
        } else {
          _item.userId = _cursor.getString(_cursorIndexOfUserId);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _item.deviceId = null;
        } else {
          _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSync);
        _item.sync = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSync2);
        _item.sync2 = _tmp_2 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same batch as queryNextUploadPointData, also limited to one online value.
  @Override
  public List<PointDataEntity> queryNextUploadPointDataByOffline(final String userId, final long id,
      final long ts, final boolean sync, final int online, final long limit) {
    final String _sql = "SELECT * FROM PointData WHERE userId = ? AND id > ? AND ts < (? - 500) And sync = ? AND online = ? LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, id);
    _argIndex = 3;
    _statement.bindLong(_argIndex, ts);
    _argIndex = 4;
    final int _tmp = sync ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 5;
    _statement.bindLong(_argIndex, online);
    _argIndex = 6;
    // limit is bound last, matching the final placeholder.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPi = CursorUtil.getColumnIndexOrThrow(_cursor, "pi");
      final int _cursorIndexOfPt = CursorUtil.getColumnIndexOrThrow(_cursor, "pt");
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
      final int _cursorIndexOfW = CursorUtil.getColumnIndexOrThrow(_cursor, "w");
      final int _cursorIndexOfSi = CursorUtil.getColumnIndexOrThrow(_cursor, "si");
      final int _cursorIndexOfEi = CursorUtil.getColumnIndexOrThrow(_cursor, "ei");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfSe = CursorUtil.getColumnIndexOrThrow(_cursor, "se");
      final int _cursorIndexOfFc = CursorUtil.getColumnIndexOrThrow(_cursor, "fc");
      final int _cursorIndexOfTk = CursorUtil.getColumnIndexOrThrow(_cursor, "tk");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "online");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfSync = CursorUtil.getColumnIndexOrThrow(_cursor, "sync");
      final int _cursorIndexOfSync2 = CursorUtil.getColumnIndexOrThrow(_cursor, "sync2");
      final List<PointDataEntity> _result = new ArrayList<PointDataEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PointDataEntity _item;
        _item = new PointDataEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.pi = _cursor.getLong(_cursorIndexOfPi);
        _item.pt = _cursor.getInt(_cursorIndexOfPt);
        _item.x = _cursor.getFloat(_cursorIndexOfX);
        _item.y = _cursor.getFloat(_cursorIndexOfY);
        _item.w = _cursor.getFloat(_cursorIndexOfW);
        _item.si = _cursor.getInt(_cursorIndexOfSi);
        _item.ei = _cursor.getInt(_cursorIndexOfEi);
        _item.ts = _cursor.getLong(_cursorIndexOfTs);
        _item.se = _cursor.getLong(_cursorIndexOfSe);
        _item.fc = _cursor.getInt(_cursorIndexOfFc);
        _item.tk = _cursor.getInt(_cursorIndexOfTk);
        if (_cursor.isNull(_cursorIndexOfSid)) {
          _item.sid = null;
        } else {
          _item.sid = _cursor.getString(_cursorIndexOfSid);
        }
        _item.online = _cursor.getInt(_cursorIndexOfOnline);
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _item.userId = null;
        } else {
          _item.userId = _cursor.getString(_cursorIndexOfUserId);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _item.deviceId = null;
        } else {
          _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSync);
        _item.sync = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSync2);
        _item.sync2 = _tmp_2 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The other side of the window: id up to and including the given id and ts strictly below ts.
  // Example: id 100 and ts 9000 return rows with id 100 or less stamped before 9000.
  @Override
  public List<PointDataEntity> queryUploadPointData(final String userId, final long id,
      final long ts, final boolean sync) {
    final String _sql = "SELECT * FROM PointData WHERE userId = ? AND id <= ? AND ts < ? AND sync = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    // Inclusive here, unlike the id > ? of the upload queries above.
    _statement.bindLong(_argIndex, id);
    _argIndex = 3;
    // ts is used as given, with no 500 subtracted.
    _statement.bindLong(_argIndex, ts);
    _argIndex = 4;
    final int _tmp = sync ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPi = CursorUtil.getColumnIndexOrThrow(_cursor, "pi");
      final int _cursorIndexOfPt = CursorUtil.getColumnIndexOrThrow(_cursor, "pt");
      final int _cursorIndexOfX = CursorUtil.getColumnIndexOrThrow(_cursor, "x");
      final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
      final int _cursorIndexOfW = CursorUtil.getColumnIndexOrThrow(_cursor, "w");
      final int _cursorIndexOfSi = CursorUtil.getColumnIndexOrThrow(_cursor, "si");
      final int _cursorIndexOfEi = CursorUtil.getColumnIndexOrThrow(_cursor, "ei");
      final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfSe = CursorUtil.getColumnIndexOrThrow(_cursor, "se");
      final int _cursorIndexOfFc = CursorUtil.getColumnIndexOrThrow(_cursor, "fc");
      final int _cursorIndexOfTk = CursorUtil.getColumnIndexOrThrow(_cursor, "tk");
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "online");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfSync = CursorUtil.getColumnIndexOrThrow(_cursor, "sync");
      final int _cursorIndexOfSync2 = CursorUtil.getColumnIndexOrThrow(_cursor, "sync2");
      // The whole matching set is returned; there is no LIMIT.
      final List<PointDataEntity> _result = new ArrayList<PointDataEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PointDataEntity _item;
        _item = new PointDataEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.pi = _cursor.getLong(_cursorIndexOfPi);
        _item.pt = _cursor.getInt(_cursorIndexOfPt);
        _item.x = _cursor.getFloat(_cursorIndexOfX);
        _item.y = _cursor.getFloat(_cursorIndexOfY);
        _item.w = _cursor.getFloat(_cursorIndexOfW);
        _item.si = _cursor.getInt(_cursorIndexOfSi);
        _item.ei = _cursor.getInt(_cursorIndexOfEi);
        _item.ts = _cursor.getLong(_cursorIndexOfTs);
        _item.se = _cursor.getLong(_cursorIndexOfSe);
        _item.fc = _cursor.getInt(_cursorIndexOfFc);
        _item.tk = _cursor.getInt(_cursorIndexOfTk);
        if (_cursor.isNull(_cursorIndexOfSid)) {
          _item.sid = null;
        } else {
          _item.sid = _cursor.getString(_cursorIndexOfSid);
        }
        _item.online = _cursor.getInt(_cursorIndexOfOnline);
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _item.userId = null;
        } else {
          _item.userId = _cursor.getString(_cursorIndexOfUserId);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _item.deviceId = null;
        } else {
          _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSync);
        _item.sync = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSync2);
        _item.sync2 = _tmp_2 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts rows with the given flag once, read now rather than watched.
  @Override
  public Long queryUnSyncPointData(final boolean sync) {
    final String _sql = "SELECT COUNT(*) FROM PointData WHERE sync = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp = sync ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      // COUNT(*) yields one row with a number, 0 when nothing matches.
      if(_cursor.moveToFirst()) {
        final Long _tmp_1;
        if (_cursor.isNull(0)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(0);
        }
        _result = _tmp_1;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // One entity per distinct page and paper type the user wrote on.
  @Override
  public List<PointDataEntity> queryAllPointDataPageId(final String userId) {
    final String _sql = "SELECT DISTINCT pi, pt FROM PointData WHERE userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Fixed indexes, as the select names exactly these two columns in this order.
      final int _cursorIndexOfPi = 0;
      final int _cursorIndexOfPt = 1;
      // Sized by the number of distinct pages.
      final List<PointDataEntity> _result = new ArrayList<PointDataEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PointDataEntity _item;
        _item = new PointDataEntity();
        // Only pi and pt are set; id, x, y and the rest keep the entity's defaults.
        _item.pi = _cursor.getLong(_cursorIndexOfPi);
        _item.pt = _cursor.getInt(_cursorIndexOfPt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters: each column maps straight to a primitive, boolean or String field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
