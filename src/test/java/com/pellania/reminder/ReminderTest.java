package com.pellania.reminder;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Reminder copy = new Reminder(app, note.toString());
        assertEquals(7, copy.getId());
        assertEquals(note.getScheduledMillis(), copy.getScheduledMillis());
        assertEquals("", copy.getBody());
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
