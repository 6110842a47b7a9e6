package com.pellania.reminder.data.db;

import E.u_2;

import H3.F_2;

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

import u2.i_2;
import u2.r_2;

import y2.b_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NoteDatabase_Impl extends NoteDatabase {
  // Volatile so the double-checked lazy init in noteDao publishes a fully constructed DAO to other
  // threads.
  public volatile NoteDao _noteDao;

  @Override
  public final r_2 d() {
    // No shadow tables and no views, so both maps stay empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new r_2(this, _shadowTablesMap, _viewTables, "note1");
  }

  @Override
  public final b_2 e(i_2 config) {
    // schema identity hash and legacy identity hash
    final u_2 _openCallback = new u_2(config, new J2.u_2(this), "4c029f381bc83077c364d06d04434b00", "df9b81d40056221334bd66eec9e35198");
    final Context _context = config.a;
    final F_2 _sqliteConfig = new F_2(_context, config.b, _openCallback, false, false);
    return config.c.d(_sqliteConfig);
  }

  @Override
  public final List f(LinkedHashMap autoMigrationSpecs) {
    // Empty list: no automatic migrations are supplied, whatever specs are passed.
    return new ArrayList<>();
  }

  @Override
  public final Set h() {
    return new HashSet<>();
  }

  @Override
  public final Map i() {
    final HashMap _typeConvertersMap = new HashMap<>();
    // NoteDao is registered with an empty list, so it needs no type converters.
    _typeConvertersMap.put(NoteDao.class, Collections.EMPTY_LIST);
    return _typeConvertersMap;
  }

  @Override
  public final NoteDao noteDao() {
    if (_noteDao != null) {
      return _noteDao;
    } else {
      synchronized(this) {
        // Checked again under the lock because another thread may have created the DAO between the
        // first check and acquiring it.
        if(_noteDao == null) {
          _noteDao = new NoteDao(this);
        }
        return _noteDao;
      }
    }
  }
}
