/*
 * Concrete Room database for NoteDatabase that builds the SQLite open helper from the supplied
 * configuration, tracks changes to the note1 table, declares no auto-migrations, and lazily
 * creates one shared NoteDao. The open helper and invalidation tracker come from the
 * configuration, and noteDao hands out the same DAO instance to every caller.
 */
package com.pellania.reminder.data.db;

import androidx.room.RoomOpenHelper;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.NoteDao;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;

import androidx.room.InvalidationTracker;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NoteDatabase_Impl extends NoteDatabase {
  // Volatile so a DAO published inside the lock is seen by threads that read it without locking.
  public volatile NoteDao _noteDao;

  @Override
  public final InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the note1 table is observed, with no shadow tables or views mapped.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "note1");
  }

  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // schema identity hash and legacy identity hash
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new J2.u_2(this), "4c029f381bc83077c364d06d04434b00", "df9b81d40056221334bd66eec9e35198");
    final Context _context = config.context;
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = new SupportSQLiteOpenHelper.Configuration(_context, config.name, _openCallback, false, false);
    // The configuration's factory decides the concrete helper.
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public final List getAutoMigrations(LinkedHashMap autoMigrationSpecs) {
    // No auto-migrations are declared, so the list is always empty.
    return new ArrayList<>();
  }

  @Override
  public final Set getRequiredAutoMigrationSpecs() {
    return new HashSet<>();
  }

  @Override
  public final Map getRequiredTypeConverters() {
    final HashMap _typeConvertersMap = new HashMap<>();
    // NoteDao is registered with an empty list, meaning it needs no type converters.
    _typeConvertersMap.put(NoteDao.class, Collections.EMPTY_LIST);
    return _typeConvertersMap;
  }

  @Override
  public final NoteDao noteDao() {
    // Fast path skips locking once the DAO exists; the second null check under the lock stops two
    // racing threads from each creating one.
    if (_noteDao != null) {
      return _noteDao;
    } else {
      synchronized(this) {
        if(_noteDao == null) {
          _noteDao = new NoteDao(this);
        }
        return _noteDao;
      }
    }
  }
}
