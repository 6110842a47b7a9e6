/*
 * Robolectric tests that drive MainActivity's notes list through its views and check the adapter
 * rows, the stored notes and the armed alarms. setUp stores two notes: one due tomorrow at 10:00
 * and one undated. Each test then calls start(), which builds the activity and fills the activity
 * and controller fields that recreate(), list() and titles() rely on, so start() must come first.
 * list() forces a full-screen measure and layout so that rows exist as children. titles() then
 * maps each child back to its adapter position.
 */
package com.pellania.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The notes list as MainActivity shows it: the jobs of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NotesListTest {
    private Application app;
    private Calendar tomorrow;
    /**
     * Set by start() and replaced by recreate(), so the helpers always act on the current activity
     * instance.
     */
    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Runs before any note is stored, so the database singleton and MainActivity's static
        // handles are rebuilt for this test's files instead of an earlier test's.
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        // Only the day, hour and minute are set. Seconds and milliseconds stay as they are now, so
        // at 14:23:45.120 on the 5th this becomes 10:00:45.120 on the 6th.
        tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        // Stored first, so the tests below read it back as note 1. Being dated, it is also the one
        // note that gets an alarm.
        TestSupport.storeNote(app, "Buy milk", tomorrow.getTimeInMillis());
        TestSupport.storeNote(app, "Call the bank", -1);
    }

    private RecyclerView start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Gives posted work two seconds of main-looper time before the list is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        RecyclerView list = activity.findViewById(R.id.list_notes);
        // Without an item animator, removals and moves land at once, rather than leaving animating
        // child views behind that titles() would count.
        list.setItemAnimator(null);
        return list();
    }

    /** The activity is recreated, as on rotation. */
    private void recreate() {
        controller.recreate();
        activity = controller.get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.list_notes);
        // An exact 1080×1920 pass gives the list room to lay out both seeded rows as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private List<String> titles(RecyclerView list) {
        // The array is sized by the adapter and filled by child position. List.of rejects null
        // elements, so every adapter row must be laid out as a child, or this throws.
        String[] titles = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            titles[list.getChildAdapterPosition(row)] = ((TextView) row.findViewById(R.id.txt_title)).getText().toString();
        }
        return List.of(titles);
    }

    /** The armed note alarms (the checker jobs have alarms of their own). */
    private int alarms() {
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Only the START_ALARM action counts. After start() this gives 1, because the undated
            // note has no alarm.
            if ("com.pellania.reminder.START_ALARM".equals(intent.getAction())) count++;
        }
        return count;
    }

    /**
     * Searches the calendar's view tree depth-first for a shown view named DayView whose getDate()
     * equals the given day. getDate is reached by reflection, and the first match wins.
     */
    private View dayView(MaterialCalendarView calendar, CalendarDay day, View view) {
        // Requiring isShown() keeps the search to the visible month, since views of other months
        // may sit in the tree as well.
        if (view.getClass().getSimpleName().equals("DayView") && view.isShown()) {
            try {
                java.lang.reflect.Method getDate = view.getClass().getMethod("getDate");
                getDate.setAccessible(true);
                Object date = getDate.invoke(view);
                if (day.equals(date)) return view;
            } catch (ReflectiveOperationException e) {
                // A reflection failure becomes a test failure instead of a checked exception.
                throw new AssertionError(e);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = dayView(calendar, day, ((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void startShowsTheCalendarAndTheStoredNotes() {
        RecyclerView list = start();
        assertTrue(activity.findViewById(R.id.calendarView).isShown());
        assertEquals(List.of("Buy milk", "Call the bank"), titles(list));
        View row = list.getChildAt(0); // the state icon stays clear of the title
        assertTrue(row.findViewById(R.id.txt_title).getLeft() >= row.findViewById(R.id.img_state).getRight());
    }

    @Test
    public void theRowSwitchDisablesAndEnablesANote() {
        RecyclerView list = start();
        // Only "Buy milk" is dated, so one alarm is armed at start.
        assertEquals(1, alarms());
        SwitchCompat toggle = list.getChildAt(0).findViewById(R.id.switch_enable);
        long now = SystemClock.uptimeMillis();
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        toggle.setChecked(false);
        assertEquals(0, alarms());
        assertFalse(new NoteRepository(app).getNote(1).isActive());
        // An inactive row's separator is coloured like the active ones' (its background).
        View row = list().findViewHolderForAdapterPosition(0).itemView;
        assertTrue(row.findViewById(R.id.txt_separator).getBackground() instanceof ColorDrawable);

        toggle = row.findViewById(R.id.switch_enable);
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        toggle.setChecked(true);
        assertEquals(1, alarms());
        assertTrue(new NoteRepository(app).getNote(1).isActive());
    }

    @Test
    public void deleteAsksFirstAndSwipeCanBeUndone() {
        RecyclerView list = start();
        // A long press on the second row, "Call the bank", opens a confirmation dialog rather than
        // deleting at once.
        list.getChildAt(1).findViewById(R.id.lay_main).performLongClick();
        // Lets the dialog fragment's transaction commit, so findFragmentByTag can see it.
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.DialogFragment confirm = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("confirmationDialogFragment");
        assertNotNull(confirm);
        confirm.getDialog().findViewById(R.id.accept).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Buy milk"), titles(list()));
        activity.onBackPressed(); // closes the undo bar, which makes the delete final
        assertEquals(1, NoteRepository.getAllNotes(app).size());

        list = list();
        // Calls the swipe callback directly, with the adapter as its listener, in place of a real
        // swipe gesture.
        new ItemMoveCallback((ItemMoveCallback.ItemMoveListener) list.getAdapter())
                .onSwiped(list.getChildViewHolder(list.getChildAt(0)), 0);
        assertEquals(0, list.getAdapter().getItemCount());
        View undo = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        undo.performClick();
        assertEquals(List.of("Buy milk"), titles(list()));
        // The swiped note was never removed from storage, because the undo came before the bar
        // closed.
        assertEquals(1, NoteRepository.getAllNotes(app).size());
    }

    @Test
    public void pickingADayNarrowsTheListAndPickingItAgainBringsAllBack() {
        RecyclerView list = start();
        MaterialCalendarView calendar = activity.findViewById(R.id.calendarView);
        CalendarDay day = CalendarDay.from(tomorrow);
        // Moves the calendar to tomorrow's month first. On the last day of a month, tomorrow is
        // not on the page shown at start.
        calendar.setCurrentDate(day);
        ShadowLooper.idleMainLooper();
        View dayView = dayView(calendar, day, calendar);
        // The dot span on the day's text marks a day that has a note.
        assertTrue(((Spanned) ((TextView) dayView).getText()).getSpans(0, 1, DotSpan.class).length > 0);

        // Selecting the day leaves only the note due that day.
        dayView.performClick();
        assertEquals(List.of("Buy milk"), titles(list()));
        recreate(); // the picked day is kept
        calendar = activity.findViewById(R.id.calendarView);
        calendar.setCurrentDate(day);
        ShadowLooper.idleMainLooper();
        // Clicking the already picked day clears the pick, so both notes return.
        dayView(calendar, day, calendar).performClick();
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void searchNarrowsToNotesWhoseTextMatches() {
        start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // One second lets the search toolbar finish appearing before its menu is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        androidx.appcompat.widget.Toolbar bar = activity.findViewById(R.id.searchToolbar);
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.action_filter_search).getActionView();
        // With submit false, the list still narrows, so filtering follows the text as it is typed.
        search.setQuery("bank", false);
        assertEquals(List.of("Call the bank"), titles(list()));
        search.setQuery("nothing like it", false);
        TextView none = activity.findViewById(R.id.txt_no_results);
        assertTrue(none.isShown() && none.length() > 0);
        AppBarLayout appBar = activity.findViewById(R.id.appbar);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(appBar.getTop() < 0); // search folds the calendar away
        activity.onBackPressed(); // and closing it opens the calendar again
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, appBar.getTop());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // After recreation, a new search toolbar and SearchView are looked up. The query is set
        // again and still filters.
        recreate(); // with search open
        bar = activity.findViewById(R.id.searchToolbar);
        search = (SearchView) bar.getMenu().findItem(R.id.action_filter_search).getActionView();
        search.setQuery("bank", false);
        assertEquals(List.of("Call the bank"), titles(list()));
    }

    @Test
    public void draggingARowReordersTheList() {
        RecyclerView list = start();
        // A move of the row at position 0 onto position 1 swaps the two notes.
        new ItemMoveCallback((ItemMoveCallback.ItemMoveListener) list.getAdapter()).onMove(list,
                list.getChildViewHolder(list.getChildAt(0)), list.getChildViewHolder(list.getChildAt(1)));
        assertEquals(List.of("Call the bank", "Buy milk"), titles(list()));
    }

    @Test
    public void theThemeSwitchRecoloursTheScreen() {
        start();
        View calendar = activity.findViewById(R.id.calendarView);
        // Before the switch, the calendar has no plain colour background.
        assertFalse(calendar.getBackground() instanceof ColorDrawable);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_day_theme));
        assertTrue(ReminderConfig.dayTheme);
        assertEquals(app.getColor(R.color.white), ((ColorDrawable) calendar.getBackground()).getColor());
        // The choice is saved in the private "user_preferences" file under "day_theme".
        assertTrue(app.getSharedPreferences("user_preferences", 0).getBoolean("day_theme", false));
    }
}
