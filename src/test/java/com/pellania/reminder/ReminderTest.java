/*
 * Robolectric tests of the note model and NoteRepository. They cover a round trip of a Reminder
 * through its packed toString form, the order that getAllNotes returns, the upgrade of a version-2
 * database with the old notes table, and the text of repeat descriptions. Each test first clears
 * the statics that outlive a test.
 */
package com.pellania.reminder;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** The note model's own rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aNoteWithAnEmptyBodyUnpacksFromItsPackedString() {
        Reminder note = new Reminder(app);
        note.setId(7);
        note.setDate(1_900_000_000_000L);
        // The packed string from toString rebuilds the note. The id and time survive, and an unset
        // body comes back as "".
        Reminder copy = new Reminder(app, note.toString());
        assertEquals(7, copy.getId());
        assertEquals(note.getScheduledMillis(), copy.getScheduledMillis());
        assertEquals("", copy.getBody());
    }

    @Test
    public void theListGroupsUpcomingThenPastThenUndatedThenInactive() {
        long hour = 3_600_000L;
        long now = System.currentTimeMillis();
        Reminder inactive = TestSupport.storeNote(app, "inactive", now + 5 * hour);
        // Closing the shared writable handle before deactivate() checks that the note still
        // updates once that handle is closed.
        MainActivity.writableDatabase.close(); // as after a backup restore
        inactive.deactivate();
        TestSupport.storeNote(app, "undated", -1);
        TestSupport.storeNote(app, "past", now - 5 * hour);
        TestSupport.storeNote(app, "later", now + 9 * hour);
        TestSupport.storeNote(app, "sooner", now + 2 * hour);
        StringBuilder order = new StringBuilder();
        for (Reminder note : NoteRepository.getAllNotes(app)) order.append(note.getTitle()).append(' ');
        // Upcoming notes come first, soonest first (+2 h, then +9 h). Past notes (−5 h), undated
        // notes and inactive notes follow. The inactive note comes last even though its own time,
        // +5 h, is upcoming.
        assertEquals("sooner later past undated inactive ", order.toString());
    }

    @Test
    public void anOldDatabaseIsCopiedIntoTheNewTable() {
        // The old-format file is written at the app's database path before anything opens it. The
        // first getAllNotes then meets a version-2 database and has to carry the row over.
        File file = app.getDatabasePath(NoteDatabaseHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE notes(_ID INTEGER PRIMARY KEY,date TEXT,time INTEGER,noti_time TEXT,style TEXT,title TEXT,body TEXT,tone TEXT,repetition TEXT)");
        // The date and body columns stay null in the old row, so the copy must cope with missing
        // values.
        old.execSQL("INSERT INTO notes(style,title,tone,repetition) VALUES ('7,2,1|0','Old note','x','x')"); // no date, no body
        old.setVersion(2);
        old.close();
        List<Reminder> notes = NoteRepository.getAllNotes(app);
        assertEquals(1, notes.size());
        assertEquals("Old note", notes.get(0).getTitle());
        assertEquals("", notes.get(0).getBody());
    }

    @Test
    public void aRepeatDescribesItsOwnUnit() {
        Reminder note = new Reminder(app);
        note.setRepetition("y2");
        assertEquals("Every 2 years", note.getRepeatDescription());
        note.setRepetition("d2");
        assertEquals("Every 2 days", note.getRepeatDescription());
    }
}
