/*
 * Concrete PointDatabase that Room instantiates through Room.databaseBuilder. createOpenHelper
 * wires a RoomOpenHelper whose delegate creates, drops, opens and validates the PointData and
 * QueryTimeStamp tables at schema version 1. createInvalidationTracker watches those same two
 * tables so that Flowable DAO queries re-emit after writes. clearAllTables empties both tables,
 * and pointDataDao lazily builds one shared PointDataDao_Impl. The table shapes here must match
 * what validation expects, or opening fails.
 */
package com.telveria.smartpen.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PointDatabase_Impl extends PointDatabase {
  // Volatile so the double-checked lazy creation in pointDataDao hands a fully built DAO to other
  // threads.
  private volatile PointDataDao _pointDataDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1. RoomOpenHelper calls the delegate's methods as the
    // file is created, opened or migrated, and compares the identity hash passed at the end with
    // room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // id is a plain primary key with no AUTOINCREMENT, so rows carry ids supplied by the app,
        // such as those from nextSort. Booleans like sync are stored as INTEGER, and only sid,
        // userId and deviceId may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PointData` (`id` INTEGER NOT NULL, `pi` INTEGER NOT NULL, `pt` INTEGER NOT NULL, `x` REAL NOT NULL, `y` REAL NOT NULL, `w` REAL NOT NULL, `si` INTEGER NOT NULL, `ei` INTEGER NOT NULL, `ts` INTEGER NOT NULL, `se` INTEGER NOT NULL, `fc` INTEGER NOT NULL, `tk` INTEGER NOT NULL, `sid` TEXT, `online` INTEGER NOT NULL, `userId` TEXT, `deviceId` TEXT, `sync` INTEGER NOT NULL, `sync2` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The three-column primary key allows one row per user, page and paper type, so REPLACE
        // inserts overwrite that row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `QueryTimeStamp` (`userId` TEXT NOT NULL, `pageId` INTEGER NOT NULL, `paperType` TEXT NOT NULL, `studentLastTimeStamp` TEXT, `teacherLastTimeStamp` TEXT, PRIMARY KEY(`userId`, `pageId`, `paperType`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the identity hash that later opens compare against, so a schema change
        // without a matching hash is detected.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0a55912fc7ea6376719336881406e97f')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used for destructive migration: both tables are dropped, then each registered callback
        // receives onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `PointData`");
        _db.execSQL("DROP TABLE IF EXISTS `QueryTimeStamp`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards first creation to each registered callback once the tables exist.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the invalidation tracker is set up before user callbacks run,
        // so observers are already tracking when any callback writes.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected PointData columns; each Column gives the name, SQL type, not-null flag and
        // primary-key position, which is 1 only for id.
        final HashMap<String, TableInfo.Column> _columnsPointData = new HashMap<String, TableInfo.Column>(18);
        _columnsPointData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("pi", new TableInfo.Column("pi", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("pt", new TableInfo.Column("pt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("x", new TableInfo.Column("x", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("y", new TableInfo.Column("y", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("w", new TableInfo.Column("w", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("si", new TableInfo.Column("si", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("ei", new TableInfo.Column("ei", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("ts", new TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("se", new TableInfo.Column("se", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("fc", new TableInfo.Column("fc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("tk", new TableInfo.Column("tk", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("sid", new TableInfo.Column("sid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("online", new TableInfo.Column("online", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("userId", new TableInfo.Column("userId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("sync", new TableInfo.Column("sync", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPointData.put("sync2", new TableInfo.Column("sync2", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPointData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPointData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPointData = new TableInfo("PointData", _columnsPointData, _foreignKeysPointData, _indicesPointData);
        // Reads the table as it actually exists in the file. Any difference in columns, keys or
        // indices yields a failed result with both descriptions, and Room then refuses to open the
        // database.
        final TableInfo _existingPointData = TableInfo.read(_db, "PointData");
        if (! _infoPointData.equals(_existingPointData)) {
          return new RoomOpenHelper.ValidationResult(false, "PointData(com.telveria.smartpen.db.PointDataEntity).\n"
                  + " Expected:\n" + _infoPointData + "\n"
                  + " Found:\n" + _existingPointData);
        }
        final HashMap<String, TableInfo.Column> _columnsQueryTimeStamp = new HashMap<String, TableInfo.Column>(5);
        // Positions 1, 2 and 3 fix the composite key order userId, pageId, paperType, matching the
        // CREATE statement.
        _columnsQueryTimeStamp.put("userId", new TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueryTimeStamp.put("pageId", new TableInfo.Column("pageId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueryTimeStamp.put("paperType", new TableInfo.Column("paperType", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueryTimeStamp.put("studentLastTimeStamp", new TableInfo.Column("studentLastTimeStamp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueryTimeStamp.put("teacherLastTimeStamp", new TableInfo.Column("teacherLastTimeStamp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQueryTimeStamp = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQueryTimeStamp = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQueryTimeStamp = new TableInfo("QueryTimeStamp", _columnsQueryTimeStamp, _foreignKeysQueryTimeStamp, _indicesQueryTimeStamp);
        final TableInfo _existingQueryTimeStamp = TableInfo.read(_db, "QueryTimeStamp");
        if (! _infoQueryTimeStamp.equals(_existingQueryTimeStamp)) {
          return new RoomOpenHelper.ValidationResult(false, "QueryTimeStamp(com.telveria.smartpen.db.QueryTimeStampEntity).\n"
                  + " Expected:\n" + _infoQueryTimeStamp + "\n"
                  + " Found:\n" + _existingQueryTimeStamp);
        }
        // Both tables matched their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0a55912fc7ea6376719336881406e97f", "af956eb0d02f1e7d6e7255ab15b543a3");
    // The file name comes from the builder configuration, which DataBaseSingleton sets to
    // pen_point_database. The factory held there creates the actual helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views. Both tables are tracked, so writes through the DAO wake
    // Flowable queries such as subscribeUploadPointData.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "PointData","QueryTimeStamp");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the deletes block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so neither table is emptied without the other.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PointData`");
      _db.execSQL("DELETE FROM `QueryTimeStamp`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint runs and then VACUUM shrinks the file.
      // SQLite only allows VACUUM outside a transaction, which the inTransaction check guards.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps the DAO class to the type converters it needs, which Room checks when building the
    // database.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PointDataDao.class, PointDataDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // This schema has no auto-migration specs and no auto-migrations.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList(new Migration[0]);
  }

  @Override
  public PointDataDao pointDataDao() {
    // Double-checked locking: the fast path skips the lock once the DAO is set, and the second
    // check inside synchronized keeps two threads from each creating one.
    if (_pointDataDao != null) {
      return _pointDataDao;
    } else {
      synchronized(this) {
        if(_pointDataDao == null) {
          _pointDataDao = new PointDataDao_Impl(this);
        }
        return _pointDataDao;
      }
    }
  }
}
