/*
 * Manages the "Reminder.db" SQLite database at version 3 through one shared helper instance. A
 * fresh install creates the note table directly. Upgrading from version 1 or 2 reads every row of
 * the old "notes" table into memory, turns its text date and style fields into separate integer
 * columns, inserts each row into a new note table and then drops "notes". Downgrades go through
 * the same switch. The private parsers turn "d/m/y h:m" strings into epoch milliseconds and split
 * the comma-separated style string into numbers.
 */
package com.pellania.reminder;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NoteDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "Reminder.db";
    /**
     * Raising this number triggers onUpgrade; only old versions 1 and 2 have cases there.
     */
    private static final int DATABASE_VERSION = 3;
    
    private static NoteDatabaseHelper instance;
    
    /**
     * Built on first call from the application context, so the helper holds no activity; later
     * calls return the same instance and ignore the context they pass.
     */
    public static NoteDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NoteDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }
    
    private NoteDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Integer columns default to -1, except type 0, state 1 and awaiting 0; the upgrade path
        // creates exactly the same table.
        db.execSQL("CREATE TABLE note(_ID INTEGER PRIMARY KEY,title VARCHAR(200),body TEXT,tone VARCHAR(200),alarm_tone VARCHAR(200),repetition VARCHAR(200),date INTEGER DEFAULT -1,time INTEGER DEFAULT -1,last_noti INTEGER DEFAULT -1,text_color INTEGER DEFAULT -1,bg_index INTEGER DEFAULT -1,type INTEGER DEFAULT 0,state INTEGER DEFAULT 1,awaiting INTEGER DEFAULT 0);");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Replaces the platform default, which throws on a downgrade. An oldVersion above 3
        // matches no case in onUpgrade, so a downgrade leaves the schema untouched.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through: version 1 first gets the columns that version 2 already has, then
        // both copy their rows; any other oldVersion does nothing.
        switch (oldVersion)
        {
            case 1:
                java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.add(Calendar.YEAR, 10);
                // These added columns let the query in case 2 find tone, repetition, time and
                // noti_time. The default 'x' marks a missing value: a tone of "x" is written as
                // empty, and a noti_time of 'x' has fewer than 3 characters and becomes -1.
                db.execSQL("ALTER TABLE notes" + " ADD COLUMN tone VARCHAR(200) DEFAULT 'x';");
                db.execSQL("ALTER TABLE notes" + " ADD COLUMN repetition VARCHAR(200) DEFAULT 'x';");
                db.execSQL("ALTER TABLE notes" + " ADD COLUMN time INTEGER;");
                db.execSQL("ALTER TABLE notes" + " ADD COLUMN noti_time VARCHAR(200) DEFAULT 'x';");
                // falls through: the old table is then copied into the new one
            case 2:
                String[] columns = new String[] {
                        "_ID",
                        "date",
                        "time",
                        "noti_time",
                        "style",
                        "title",
                        "body",
                        "tone",
                        "repetition"
                };
                // Every old row is loaded before the new table is created, so all reads finish
                // before any writes.
                Cursor c = db.query("notes", columns, null, null, null, null, null);
                List<NoteRecord> oldNotes = new ArrayList<>();
                // With a null cursor no rows are copied, but the new table is still created and
                // "notes" still dropped.
                if(c != null)
                {
                    boolean next = c.moveToFirst();
                    while(next)
                    {
                        NoteRecord note = new NoteRecord();
                        // getColumnIndexOrThrow throws if a listed column is absent, which would
                        // abort the upgrade.
                        note.rowId = (c.getInt(c.getColumnIndexOrThrow("_ID")));

                        note.date = (c.getString(c.getColumnIndexOrThrow("date")));
                        note.time = (c.getInt(c.getColumnIndexOrThrow("time")));
                        note.notiTime = (c.getString(c.getColumnIndexOrThrow("noti_time")));
                        note.style = (c.getString(c.getColumnIndexOrThrow("style")));
                        note.title = (c.getString(c.getColumnIndexOrThrow("title")));
                        note.body = (c.getString(c.getColumnIndexOrThrow("body")));
                        note.tone = (c.getString(c.getColumnIndexOrThrow("tone")));
                        note.repetition = (c.getString(c.getColumnIndexOrThrow("repetition")));

                        oldNotes.add(note);
                        next = c.moveToNext();
                    }
                    c.close();
                }
                // Created only after the old rows are read; the two tables differ in name, note
                // versus notes.
                db.execSQL("CREATE TABLE note(_ID INTEGER PRIMARY KEY,title VARCHAR(200),body TEXT,tone VARCHAR(200),alarm_tone VARCHAR(200),repetition VARCHAR(200),date INTEGER DEFAULT -1,time INTEGER DEFAULT -1,last_noti INTEGER DEFAULT -1,text_color INTEGER DEFAULT -1,bg_index INTEGER DEFAULT -1,type INTEGER DEFAULT 0,state INTEGER DEFAULT 1,awaiting INTEGER DEFAULT 0);");
                for (int i = 0; i < oldNotes.size(); i++) {
                    // Example: style "3,5,1|1" gives text_color 3, bg_index 5, state 1 and type 1,
                    // and because type is 1 the tone goes into alarm_tone, leaving tone empty. A
                    // date that begins with 't' sets awaiting to 1, and the 't' is stripped before
                    // parsing.
                    NoteRecord oldNote = oldNotes.get(i);
                    // Values are spliced into the SQL text, so each string goes through escapeSql;
                    // a null title, body, tone or repetition is written as an empty string, and a
                    // null date as -1 and not awaiting.
                    StringBuilder insertSql = new StringBuilder()
                            .append("INSERT INTO note (")
                            .append("_ID,")
                            .append("title,")
                            .append("body,")
                            .append("tone,")
                            .append("alarm_tone,")
                            .append("repetition,")
                            .append("date,")
                            .append("time,")
                            .append("last_noti,")
                            .append("text_color,")
                            .append("bg_index,")
                            .append("type,")
                            .append("state,")
                            .append("awaiting) VALUES (")
                            .append(oldNote.rowId + ",'")
                            .append(escapeSql(oldNote.title) + "','")
                            .append(escapeSql(oldNote.body) + "','")
                            .append((getToneSlot(oldNote.style) == 0 && !"x".equals(oldNote.tone) ? escapeSql(oldNote.tone) : "") + "','")
                            .append((getToneSlot(oldNote.style) == 1 && !"x".equals(oldNote.tone) ? escapeSql(oldNote.tone) : "") + "','")
                            .append(escapeSql(oldNote.repetition) + "',")
                            .append(parseDateMillis(oldNote.date) + ",")          // INTEGER (epoch)
                            .append(oldNote.time + ",")
                            .append(parseDateMillis(oldNote.notiTime) + ",")      // INTEGER (epoch)
                            .append(parseIntField(oldNote.style, 0) + ",")       // text_color
                            .append(parseIntField(oldNote.style, 1) + ",")       // bg_index
                            .append(getToneSlot(oldNote.style) + ",")             // type
                            .append((parseIntField(oldNote.style, 2) == 1 ? 1 : 0) + ",")  // state
                            .append((oldNote.date != null && oldNote.date.length() > 1 && oldNote.date.charAt(0) == 't' ? 1 : 0) + ");"); // awaiting

                    try {
                        // Any exception from one insert is swallowed and the loop moves on to the
                        // next note.
                        db.execSQL(insertSql.toString());
                    } catch (Exception ex) {
                    }
                }
                // Runs after the copy loop, whether or not each insert succeeded.
                db.execSQL("DROP TABLE notes");
        }
    }

    /**
     * Holds the raw values of one old row until it is written to the new table.
     */
    private static class NoteRecord {
        int rowId; String date;
        int time; String notiTime;
        String style; String title;
        String body; String tone;
        String repetition;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        // Example: it's becomes it''s. A null value becomes an empty string.
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Returns -1 for null or empty text, text shorter than 3 characters, or any text containing
     * '-'. Otherwise it builds local time from "d/m/y h:m" with seconds and milliseconds set to
     * zero; a missing date or time part counts as 0.
     */
    private long parseDateMillis(String dateStr) {
        if (dateStr == null || dateStr.contains("-") || dateStr.equals("") || dateStr.length() < 3) return -1;
        String parsedDate = dateStr;
        if (parsedDate.startsWith("t")) parsedDate = parsedDate.substring(1);
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.YEAR, getDatePart(parsedDate, 2));
        // The stored month is 1-based while Calendar months start at 0, so 3 (March) becomes 2.
        cal.set(java.util.Calendar.MONTH, getDatePart(parsedDate, 1)-1);
        cal.set(java.util.Calendar.DAY_OF_MONTH, getDatePart(parsedDate, 0));
        cal.set(java.util.Calendar.HOUR_OF_DAY, getTimePart(parsedDate, 0));
        cal.set(java.util.Calendar.MINUTE, getTimePart(parsedDate, 1));
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    // Part of "day/month/year" before the space; 0 when missing
    private static int getDatePart(String dateTime, int index) {
        // Without a space halves has one element, so the date part counts as missing and returns
        // 0.
        String[] halves = dateTime.split(" ");
        String[] parts = (halves.length > 1 ? halves[0] : "").split("/");
        return parseNumber(parts.length > 2 ? parts[index] : "");
    }

    // Part of "hour:minute" after the space; 0 when missing
    private static int getTimePart(String dateTime, int index) {
        String[] halves = dateTime.split(" ");
        String[] parts = (halves.length > 1 ? halves[1] : "").split(":");
        return parseNumber(parts.length > 1 ? parts[index] : "");
    }

    /**
     * "" and "--" count as 0; any other non-numeric text makes Integer.parseInt throw
     * NumberFormatException.
     */
    private static int parseNumber(String value) {
        if (value.equalsIgnoreCase("") || value.equalsIgnoreCase("--")) return 0;
        return Integer.parseInt(value);
    }

    /**
     * Needs a non-null field of at least two characters. A trailing pipe plus one character is cut
     * off before the comma split, and an index past the last part gives -1; for "3,5" index 2
     * gives -1, so state becomes 0.
     */
    private int parseIntField(String field, int index) {
        String data = field;
        char bracket = data.charAt(data.length() - 2);
        if (bracket == '|') {
            data = data.substring(0, data.length() - 2);
        }
        String[] parts = data.split(",");
        if (index < parts.length) return Integer.parseInt(parts[index]);
        return -1;
    }
    /**
     * Returns 1 only when the second-to-last character is '|' and the last is not '0': "3,5,1|1"
     * gives 1, while "3,5,1|0" and strings shorter than two characters give 0.
     */
    private int getToneSlot(String style) {
        if (style.length() < 2) return 0;
        char bracket = style.charAt(style.length() - 2);
        if (bracket == '|' && style.charAt(style.length() - 1) != '0') return 1;
        return 0;
    }
}
