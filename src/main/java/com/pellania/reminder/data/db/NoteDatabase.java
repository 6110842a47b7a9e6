package com.pellania.reminder.data.db;

import dao.NoteDao;

import u2.v_2;

/**
 * Abstract database whose generated subclass supplies the note DAO.
 */
public abstract class NoteDatabase extends v_2 {
    public abstract NoteDao noteDao();
}
