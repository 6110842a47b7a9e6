/*
 * Room database base type that exposes the note DAO through one abstract accessor.
 */
package com.pellania.reminder.data.db;

import dao.NoteDao;

import androidx.room.RoomDatabase;

public abstract class NoteDatabase extends RoomDatabase {
    public abstract NoteDao noteDao();
}
