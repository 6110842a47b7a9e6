/*
 * Shows the user's reminders in a list under a month calendar whose days are marked when they hold
 * upcoming or already-notified reminders. Picking a day narrows the list to that day, and picking
 * it again brings back every note. Removing a note takes it out of the list at once, but the note
 * is parked in pendingDeletes. It reaches NoteRepository only when the undo snackbar closes,
 * another removal or date pick happens, or the fragment pauses. The calendar, its decorators and
 * the today button are built in a callback posted 600 ms after onViewCreated, so theme and month
 * code that touches them needs that callback to have run. A search toolbar revealed by showSearch
 * drives filterNotes, and the hosting activity gets note actions through NoteActionListener.
 */
package com.pellania.reminder.backupui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.pellania.reminder.ReminderConfig;
import com.pellania.reminder.ColorResolver;
import com.pellania.reminder.ItemMoveCallback;
import com.pellania.reminder.MainActivity;
import com.pellania.reminder.NoteRepository;
import com.pellania.reminder.R;
import com.pellania.reminder.Reminder;
import com.pellania.reminder.decorators.ColorDaysDecorator;
import com.pellania.reminder.decorators.CurrentMonthDecorator;
import com.pellania.reminder.decorators.HighlightDecorator;
import com.pellania.reminder.decorators.TodayDecorator;
import com.pellania.reminder.decorators.WeekendDecorator;
import com.pellania.reminder.dialogs.ConfirmationDialog;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * The hosting context must implement NoteActionListener, which onAttach enforces, and onResume
 * casts it to MainActivity as well.
 */
public class NotesListFragment extends ThemedFragment {

	/**
	 * Set in onAttach. Receives code 0 with a null note from the new-note button and code 2 with
	 * the tapped note from a row click.
	 */
	private NoteActionListener listener;
	
	/**
	 * Default-locale date format, shared by every call to formatDayTitle.
	 */
	private static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateInstance();

	private MaterialCalendarView calendarView;
	private FloatingActionButton todayFab;

	/**
	 * Set true by a touch on a row switch and reset after handling. Checked-change events that
	 * come from setChecked during binding therefore leave notes untouched.
	 */
	private boolean userToggling = false;

	boolean searchVisible = false;
	private Menu searchMenu;

	/**
	 * Set by onNoteUpdated when the edited reminder no longer falls on selectedDay. The next
	 * onViewCreated then drops the selection and shows all notes.
	 */
	private boolean calendarDirty = false;
	/**
	 * Month index last reported by the month-change listener and compared with Calendar.MONTH of
	 * currentMonth. -1 means no change has been reported yet.
	 */
	private int pendingMonth = -1;

	private CurrentMonthDecorator monthDecorator;
	private WeekendDecorator selectedDecorator;
	private HighlightDecorator notesDecorator;
	private ColorDaysDecorator alarmDecorator;
	private TodayDecorator todayDecorator;

	private Snackbar undoSnackbar;
	/**
	 * Notes already taken out of the adapter but not yet deleted from the repository. Undo empties
	 * it, and every commit path deletes then clears it.
	 */
	private final ArrayList<Reminder> pendingDeletes = new ArrayList<>();

	private ConfirmationDialog confirmDialog;
	private NotesAdapter adapter;
	private RecyclerView notesRecyclerView;

	/**
	 * Taken from the first bound row whose layout height is positive, and stays 0 until then.
	 */
	private int itemHeight = 0;

	private boolean isReloading = false;

	private TextView eventsText;
	/**
	 * Mirrors whether eventsText is shown, so the app-bar offset listener only changes visibility
	 * on a transition.
	 */
	private boolean eventsVisible = true;

	/**
	 * Set to the current time when the calendar is built, and used as "today" by the today button
	 * and by the month comparisons.
	 */
	private Calendar currentMonth;
	private ArrayList<CalendarDay> notesDays;
	private ArrayList<CalendarDay> alarmDays;

	private boolean todayFabWasVisible = false;

	private NoteRepository noteRepository;

	/**
	 * Reminder the next full-list load scrolls to. It is cleared once used, or by
	 * showNotesForDate.
	 */
	private Reminder pendingNote;

	SearchView searchView;
	private MenuItem searchMenuItem;
	CollapsingToolbarLayout collapsingToolbar;
	Toolbar searchToolbar;

	AppBarLayout appBar;
	/**
	 * Null means the list shows all notes rather than one day.
	 */
	CalendarDay selectedDay;
	View rootView;

	public NotesListFragment() {}

	/**
	 * Deletes every parked note in order, then empties the list, so an empty list does nothing.
	 * Callers run it before a new removal or date pick, so only the latest removal can be undone.
	 */
	private void commitPendingDeletes() {
		for (int i = 0; i < pendingDeletes.size(); i++) {
			Reminder note = pendingDeletes.get(i);
			noteRepository.deleteNote(note);
		}
		pendingDeletes.clear();
	}

	/**
	 * Chooses day or night colours and styles from ReminderConfig.dayTheme, then passes the current
	 * context to each decorator. monthDecorator and todayDecorator exist only after the delayed
	 * calendar setup in onViewCreated.
	 */
	private void applyCalendarTheme() {
		if (ReminderConfig.dayTheme) {
			calendarView.setBackgroundColor(getResources().getColor(R.color.white));
			calendarView.setArrowColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
			calendarView.setHeaderTextAppearance(R.style.daysNameFontDay);
			calendarView.setWeekDayTextAppearance(R.style.daysNameFontDay);
			calendarView.setDateTextAppearance(R.style.otherMonthFontDay);
			calendarView.setSelectionColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryLightDay));
		} else {
			calendarView.setBackgroundResource(R.drawable.bg_gradient);
			calendarView.setArrowColor(ContextCompat.getColor(requireContext(), R.color.yellow_dark));
			calendarView.setHeaderTextAppearance(R.style.daysNameFont);
			calendarView.setWeekDayTextAppearance(R.style.daysNameFont);
			calendarView.setDateTextAppearance(R.style.otherMonthFont);
			calendarView.setSelectionColor(ContextCompat.getColor(requireContext(), R.color.yellow_trans));
		}
		this.applyEventsTextTheme();
		monthDecorator.updateColor(requireContext());
		selectedDecorator.updateColor(requireContext());
		notesDecorator.updateColor(requireContext());
		todayDecorator.updateDrawable(requireContext());
		alarmDecorator.updateColor(requireContext());
		calendarView.invalidateDecorators();
	}

	private void applyToolbarTheme() {
		if (ReminderConfig.dayTheme) {
			collapsingToolbar.setBackgroundColor(Color.parseColor("#80FFFFFF"));
		} else {
			collapsingToolbar.setBackgroundResource(R.drawable.bg_gradient);
		}
	}

	private void applyEventsTextTheme() {
		if (ReminderConfig.dayTheme) {
			eventsText.setTextColor(getResources().getColor(R.color.white_text_primary));
		} else {
			eventsText.setTextColor(getResources().getColor(R.color.yellow_light));
		}
	}

	private void applySnackbarTheme() {
		if (ReminderConfig.dayTheme) {
			undoSnackbar.setActionTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryLightDay));
		} else {
			undoSnackbar.setActionTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_dark));
		}
	}

	/**
	 * Queries the repository again for upcoming and notified days and gives each list to its
	 * decorator. Called after a switch toggle or an undo so the calendar marks follow the notes'
	 * state.
	 */
	private void reloadNotes() {
		notesDays = noteRepository.getUpcomingDays();
		alarmDays = noteRepository.getNotifiedDays();
		notesDecorator.setDates(notesDays);
		alarmDecorator.setDates(alarmDays);
		calendarView.invalidateDecorators();
	}

	@Override
	public void onPause() {
		// Makes parked removals permanent when the fragment leaves the foreground. Skipped when
		// the repository has not been created yet, because onViewCreated has not run.
		super.onPause();
		if(noteRepository != null){
			for(int i=0;i < pendingDeletes.size();i++){
				Reminder n = pendingDeletes.get(i);
				noteRepository.deleteNote(n);
			}
			pendingDeletes.clear();
		}
	}

	/**
	 * Refreshes the host's do-not-disturb state before the superclass resume. The cast fails
	 * unless the host is a MainActivity.
	 */
	@Override
	public void onResume() {
		((MainActivity) requireActivity()).refreshDoNotDisturb();
		super.onResume();
	}

	@Override
	public void styleToolbar() {
		if (ReminderConfig.dayTheme) {
			searchToolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimaryDay));
		} else {
			searchToolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimary));
		}
		super.styleToolbar();
	}

	public void collapseSearchView(){
		searchMenu.findItem(R.id.action_filter_search).collapseActionView();
	}

	/**
	 * Returns the selected day's Calendar, or null when no day is picked. If that day is today,
	 * its time is set to now plus one second: at 14:05:30, for example, it reads 14:05:31.
	 */
	public Calendar getSelectedCalendar() {
		if(selectedDay != null){
            Calendar now = Calendar.getInstance();
			Calendar c = selectedDay.getCalendar();

			if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && c.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                    && c.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
				c.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
				c.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
				c.set(Calendar.SECOND,now.get(Calendar.SECOND) + 1);
			}
			return c;
		}

		return null;
	}


	/**
	 * Hides the snackbar and commits the parked removals at once. Nothing happens if the snackbar
	 * was never created.
	 */
	public void dismissUndoSnackbar(){
		if(undoSnackbar != null) {
			undoSnackbar.dismiss();
			commitPendingDeletes();
		}
	}

	public boolean hasSelectedDay(){
		return selectedDay != null;
	}

	public boolean isSearchVisible() {
		return searchVisible;
	}

	public boolean isUndoSnackbarShown(){
		return  undoSnackbar != null && undoSnackbar.isShown();
	}

	/**
	 * Expands the app bar with animation after 220 ms.
	 */
	public void expandAppBar() {
		if (appBar != null) {
			new Handler().postDelayed(() ->
					appBar.setExpanded(true, true), 220);
		}
	}

	/**
	 * Marks search as visible and reveals the toolbar, with a circular reveal on API 21 and up
	 * (where createCircularReveal exists) and a plain visibility change below that. After 500 ms
	 * it expands the search action so the keyboard opens, and after 200 ms it collapses the app
	 * bar.
	 */
	public void showSearch() {
		searchVisible = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) animateSearchReveal(R.id.searchToolbar, 1, true, true);
		else searchToolbar.setVisibility(View.VISIBLE);

		//Delay open keyboard
		new Handler().postDelayed(() ->
				searchMenuItem.expandActionView(), 500);

		collapsingToolbar.setTitle(" ");
		SearchView v = (SearchView) searchMenu.findItem(R.id.action_filter_search).getActionView();
		if (v != null) {
			v.requestFocus();
		}

		if(appBar != null) {
			new Handler().postDelayed(() ->
					appBar.setExpanded(false, true), 200);
		}
	}

	/**
	 * Reapplies every theme-dependent colour, including the list rows. It needs the view and the
	 * delayed calendar setup to exist.
	 */
	public void refreshTheme() {
		this.styleToolbar();
		this.applySnackbarTheme();
		this.applyToolbarTheme();
		styleFab(getView().findViewById(R.id.fab_new_note), R.drawable.ic_add_24dp);
		styleFab(getView().findViewById(R.id.fab_today), R.drawable.ic_today_24dp);
		this.applyCalendarTheme();
		this.adapter.notifyDataSetChanged();
	}


	// ************************************* OVERRIDES

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the keys that onCreateView reads back. The today button's visibility is stored
		// only once the delayed setup has created todayFab, and the selected day is stored as
		// epoch millis.
		outState.putBoolean("searchViewIsVisible", searchVisible);
		outState.putBoolean("isReloading", isReloading);
		if (todayFab != null){
			outState.putBoolean("fabTodayWasVisible", todayFab.getVisibility() == View.VISIBLE);
		}
		if (selectedDay != null) {
			outState.putLong("lastSelectedDate", selectedDay.getCalendar().getTimeInMillis());
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Rethrows a failed cast with a message naming the context, so a host without the
			// interface fails at attach time.
			listener = (NoteActionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement ListOfListsListener");
		}
	}

	/**
	 * Stored only. onViewCreated later shows the notes for this date.
	 */
	public void setSelectedDate(Calendar date){
		selectedDay = CalendarDay.from(date);
	}

	public void setPendingNote(Reminder note){
		pendingNote = note;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restores state saved by onSaveInstanceState. getLong returns 0 for a missing key, so
		// only a positive value restores a selected day.
		if (savedInstanceState != null) {
			searchVisible = savedInstanceState.getBoolean("searchViewIsVisible");
			isReloading = savedInstanceState.getBoolean("isReloading");

			long selectedDate = savedInstanceState.getLong("lastSelectedDate");
			if (selectedDate > 0) {
				// Builds the CalendarDay from a Calendar set to the saved millis.
				Calendar savedDay = Calendar.getInstance();
				savedDay.setTimeInMillis(selectedDate);
				selectedDay = CalendarDay.from(savedDay);
			}

			todayFabWasVisible = savedInstanceState.getBoolean("fabTodayWasVisible", false);
		}
		return inflater.inflate(R.layout.fragment_notes_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Wires the toolbars, app bar, list, add button and snackbar at once. The calendar is
		// wired in a callback posted 600 ms later.
		rootView = view;
		this.noteRepository = new NoteRepository(requireActivity());
		toolbar = requireActivity().findViewById(R.id.myToolbar);
		((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
		MainActivity.restrictedMenu = false;

		ColorResolver colorResolver = new ColorResolver(getContext());

		collapsingToolbar = rootView.findViewById(R.id.collapsingToolbar);

		searchToolbar = rootView.findViewById(R.id.searchToolbar);
		if (searchToolbar != null) {
			searchToolbar.inflateMenu(R.menu.menu_search);
			searchMenu = searchToolbar.getMenu();
			searchMenuItem = searchMenu.findItem(R.id.action_filter_search);
			searchMenuItem.setOnActionExpandListener(new SearchCollapseListener(this));

			searchView = (SearchView) searchMenu.findItem(R.id.action_filter_search).getActionView();
			searchView.setSubmitButtonEnabled(false);
			ImageView closeIcon = searchView.findViewById(R.id.search_close_btn);
			closeIcon.setImageResource(R.drawable.ic_close_gray_24dp);

			EditText searchText = searchView.findViewById(R.id.search_src_text);
			searchText.setHint(getString(R.string.search));
			searchText.setHintTextColor(Color.DKGRAY);
			searchText.setTextColor(getResources().getColor(R.color.colorPrimary));
			AutoCompleteTextView textView = (AutoCompleteTextView) searchText;
			try {
				// Sets TextView's private mCursorDrawableRes field by reflection to give the
				// search box a custom cursor. Any failure is caught and printed, and the default
				// cursor stays.
				Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
				mCursorDrawableRes.setAccessible(true);
				mCursorDrawableRes.set(textView, R.drawable.search_cursor);
			} catch (Exception e) {
				e.printStackTrace();
			}
			searchView.setOnQueryTextListener(new SearchQueryListener(this));
		} else {
			Log.d("toolbar", "setSearchToolbar: NULL");
		}

		if (collapsingToolbar != null) {
			collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.transparent));
			collapsingToolbar.setCollapsedTitleTextColor(colorResolver.getWhiteColor());
		}

		this.styleToolbar();
		this.applyToolbarTheme();

		appBar = rootView.findViewById(R.id.appbar);
		eventsText = rootView.findViewById(R.id.txt_events);
		applyEventsTextTheme();
		// Hides the events caption when the absolute vertical offset equals getTotalScrollRange(), and
		// shows it otherwise. The eventsVisible check limits the work to changes of state.
		appBar.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
			if(Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange()== 0){
				if(eventsVisible){
					eventsText = rootView.findViewById(R.id.txt_events);
					eventsText.setVisibility(View.GONE);
					applyEventsTextTheme();
				}
				eventsVisible = false;
			}else{
				if(!eventsVisible){
					eventsText = rootView.findViewById(R.id.txt_events);
					applyEventsTextTheme();
					eventsText.setVisibility(View.VISIBLE);
				}
				eventsVisible = true;
			}
		});

		// A search restored from saved state reappears at once, without animation. Otherwise any
		// open keyboard is hidden.
		if (searchVisible) {
			searchToolbar.setVisibility(View.VISIBLE);
			collapsingToolbar.setTitle(" ");
		}else {
			InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null && getView() != null) imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}

		notesRecyclerView = rootView.findViewById(R.id.list_notes);
		notesRecyclerView.setHasFixedSize(true);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
		notesRecyclerView.setLayoutManager(mLayoutManager);

		notesRecyclerView.setAdapter(adapter);

		// The list loads only when search is hidden or there is no adapter yet (a recreated screen
		// with search open), MainActivity.readableDatabase is set and getActivity() is non-null.
		// Otherwise the adapter keeps whatever it held.
		if ((!searchVisible || adapter == null) && MainActivity.readableDatabase != null && getActivity() != null) {

			// An edit moved the reminder away from the selected day, so the stale selection is
			// dropped before the list loads.
			if (this.calendarDirty) {
				if (this.calendarView != null) {
					this.calendarView.setDateSelected(this.selectedDay, false);
				}
				this.selectedDay = null;
				this.calendarDirty = false;
			}

			if(selectedDay != null) {
				this.showNotesForDate(selectedDay.getCalendar());
			}else {
				ArrayList<Reminder> notes;
				// A list left in MainActivity.reminders is copied and the static is nulled, so it
				// is used only once. Otherwise every note is loaded from the repository.
				if (MainActivity.reminders != null && MainActivity.reminders.size() > 0) {
					notes = new ArrayList<>(MainActivity.reminders.size());
					notes.addAll(MainActivity.reminders);
					MainActivity.reminders = null;
				} else {
					notes = NoteRepository.getAllNotes(getContext());
				}

				// Finds where pendingNote sits so the list can scroll there. An upcoming note
				// targets the first note that is scheduled later or is not upcoming. Any other
				// note targets the first note with negative scheduled millis. With no match the
				// target stays 0; for example, a pending 10:00 note in a list of 09:00 and 11:00
				// notes targets index 1.
				int scrollTo = -1;
				if (pendingNote != null) {
					scrollTo = 0;

					if(pendingNote.isUpcoming()) {
						long pendingDate = pendingNote.getScheduledMillis();
						for (int i = 0; i < notes.size(); i++) {
							Reminder n = notes.get(i);

							//Found position
							if (pendingDate < n.getScheduledMillis() || !n.isUpcoming()) {
								scrollTo = i;
								break;
							}
						}
					}else{
						for (int i = 0; i < notes.size(); i++) {
							Reminder n = notes.get(i);

							//Found position
							if (n.getScheduledMillis() < 0) {
								scrollTo = i;
								break;
							}
						}
					}
					pendingNote = null;
				}

				adapter = new NotesAdapter(notes);
				notesRecyclerView.setAdapter(adapter);

				if (scrollTo >= 0) {
					int finalScrollTo = scrollTo;
					ArrayList<Reminder> finalNotes = notes;
					new Handler().postDelayed(() -> {
						// Jumps 20 rows past the target, capped at the last index, then
						// smooth-scrolls back to one row above it, but not below 0. With target 5
						// and 12 notes, it jumps to 11 and then glides to 4.
						int selectedPos = finalScrollTo + 20;
						if (selectedPos >= finalNotes.size() - 1)
							selectedPos = finalNotes.size() - 1;
						notesRecyclerView.scrollToPosition(selectedPos);
						new Handler().postDelayed(() -> {
							int spos = finalScrollTo - 1;
							if (spos < 0) spos = 0;
							notesRecyclerView.smoothScrollToPosition(spos);
						}, 0);
					}, 800);
				}
			}
		}

		// The adapter, as an ItemMoveCallback.ItemMoveListener, is handed to the touch helper for
		// drag and swipe.
		ItemMoveCallback callback = new ItemMoveCallback(adapter);
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(notesRecyclerView);

		FloatingActionButton fabNewNote = rootView.findViewById(R.id.fab_new_note);
		fabNewNote.setOnClickListener(v -> {
			if (listener != null) {
				listener.onNoteAction(0, null);
			}
		});
		styleFab(fabNewNote, R.drawable.ic_add_24dp);

		// Created once per view and reused for every removal. removeNoteAt adds a callback and an
		// undo action to it each time.
		undoSnackbar = Snackbar.make(getView(), getString(R.string.snack_bar_msg), Snackbar.LENGTH_LONG);
		this.applySnackbarTheme();
		TextView snackText = undoSnackbar.getView().findViewById(R.id.snackbar_text);
		snackText.setTextColor(Color.WHITE);

		notesDays = noteRepository.getUpcomingDays();
		alarmDays = noteRepository.getNotifiedDays();

		// These decorators start with empty date lists, which reloadNotes fills during the delayed
		// setup.
		selectedDecorator = new WeekendDecorator(requireContext());
		notesDecorator = new HighlightDecorator(requireContext(), new ArrayList<>());
		alarmDecorator = new ColorDaysDecorator(ContextCompat.getColor(requireContext(), R.color.white_text_disabled), new ArrayList<>());

		calendarView = rootView.findViewById(R.id.calendarView);

		// Builds the calendar after a 600 ms delay. It gives up if getActivity() or calendarView
		// is null by then.
		new Handler().postDelayed(() -> {
			if(getActivity() == null) return;
			if(calendarView == null) return;

			final TextView loadingText = rootView.findViewById(R.id.txt_loading);

			calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
			currentMonth = Calendar.getInstance();
			calendarView.setShowOtherDates(MaterialCalendarView.SHOW_ALL);

			todayFab = rootView.findViewById(R.id.fab_today);
			if(todayFabWasVisible){
				todayFabWasVisible = false;
				todayFab.setVisibility(View.VISIBLE);
			}

			todayFab.setOnClickListener(v -> calendarView.setCurrentDate(CalendarDay.from(currentMonth)));
			styleFab(todayFab, R.drawable.ic_today_24dp);

			// When the month shown equals currentMonth's month and year, the today button fades
			// out after 300 ms. Otherwise it fades in if hidden. Either way the month decorator
			// follows the shown month.
			calendarView.setOnMonthChangedListener((OnMonthChangedListener) (widget, date) -> {
				pendingMonth = date.getMonth();

				if(currentMonth.get(Calendar.MONTH) == pendingMonth && currentMonth.get(Calendar.YEAR) == date.getYear()){
					new Handler().postDelayed(() -> {
						Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.fab_close);
						todayFab.startAnimation(a);
						todayFab.setVisibility(View.GONE);
					}, 300);
				}else {
					new Handler().postDelayed(() -> {
						if (todayFab.getVisibility() == View.GONE) {
							todayFab.setVisibility(View.VISIBLE);
							Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.fab_open);
							todayFab.startAnimation(a);
						}
					}, 300);
				}

				Calendar c = Calendar.getInstance();
				date.copyTo(c);
				int month = c.get(Calendar.MONTH);
				monthDecorator.setMonth(month);
				widget.invalidateDecorators();
			});

			// Commits parked removals first, so undo no longer applies once a date is tapped.
			// Tapping the selected day again clears the selection and restores all notes. Any
			// other day filters the list and retitles the toolbar.
			calendarView.setOnDateChangedListener((OnDateSelectedListener) (widget, date, selected) -> {
				commitPendingDeletes();
				undoSnackbar.dismiss();

				if(selectedDay != null && selectedDay.equals(date)) {
					showNotesForDate(null);

					calendarView.setDateSelected(selectedDay, false);
					selectedDay = null;
					calendarView.invalidateDecorators();

					collapsingToolbar.setTitle(formatDayTitle(null));
				}else {
					showNotesForDate(date.getCalendar());
					selectedDay = date;
					widget.invalidateDecorators();

					collapsingToolbar.setTitle(formatDayTitle(date));
				}
			});

			if(ReminderConfig.dayTheme) {
				calendarView.setArrowColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
				calendarView.setHeaderTextAppearance(R.style.daysNameFontDay);
				calendarView.setWeekDayTextAppearance(R.style.daysNameFontDay);
				calendarView.setDateTextAppearance(R.style.otherMonthFontDay);
			}else{
				calendarView.setArrowColor(ContextCompat.getColor(requireContext(), R.color.yellow_dark));
				calendarView.setHeaderTextAppearance(R.style.daysNameFont);
				calendarView.setWeekDayTextAppearance(R.style.daysNameFont);
				calendarView.setDateTextAppearance(R.style.otherMonthFont);
			}

			// monthDecorator and todayDecorator are created only here, so applyCalendarTheme and
			// the month listener depend on this callback having run.
			monthDecorator = new CurrentMonthDecorator(getContext());
			monthDecorator.setMonth(currentMonth.get(Calendar.MONTH));
			todayDecorator = new TodayDecorator(requireContext());
			calendarView.addDecorator(todayDecorator);

			calendarView.addDecorator(monthDecorator);
			calendarView.addDecorator(selectedDecorator);
			calendarView.addDecorator(notesDecorator);
			calendarView.addDecorator(alarmDecorator);

			if(ReminderConfig.dayTheme) {
				calendarView.setSelectionColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryLightDay));
			}else{
				calendarView.setSelectionColor(ContextCompat.getColor(requireContext(), R.color.yellow_trans));
			}

			applyCalendarTheme();

			// If a month other than the current one was reported before this rebuild, the month
			// decorator and the today button follow it. Animation errors are ignored, so the
			// button still becomes visible.
			if (pendingMonth >= 0 && pendingMonth != currentMonth.get(Calendar.MONTH)) {
				monthDecorator.setMonth(pendingMonth);
				new Handler().postDelayed(() -> {
					if (todayFab.getVisibility() == View.GONE) {
						todayFab.setVisibility(View.VISIBLE);
						try {
							Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.fab_open);
							todayFab.startAnimation(a);
						}catch (Exception e){
						}
					}
				}, 300);
			}

			reloadNotes();
			calendarView.invalidateDecorators();

			Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
			calendarView.setVisibility(View.VISIBLE);
			calendarView.startAnimation(fadeIn);
			loadingText.setVisibility(View.GONE);
			// Restores the highlight for a day restored from saved state or set through
			// setSelectedDate.
			if(selectedDay != null) {
				calendarView.setDateSelected(selectedDay, true);
			}
		}, 600);

		// Makes the hardware volume keys adjust the music stream while this fragment's activity is
		// in front.
		requireActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Null gives the app name. Otherwise the day is formatted with DATE_FORMAT.
	 */
	String formatDayTitle(CalendarDay calendarDay) {
		if(calendarDay == null) return getString(R.string.app_name);
		Date d = calendarDay.getDate();
		return DATE_FORMAT.format(d);
	}

	/**
	 * Null shows all notes and clears any selection. A Calendar shows only that day's notes,
	 * creating the adapter if it does not exist yet. Both paths clear pendingNote so a stale
	 * scroll target is not applied later.
	 */
	public void showNotesForDate(Calendar calendar) {
		TextView title = rootView.findViewById(R.id.txt_events);
		title.setText(getString(R.string.notes_of_day, formatDayTitle(CalendarDay.from(calendar))));

		if(calendar == null) {
			collapsingToolbar.setTitle(getString(R.string.app_name));

			if (adapter != null) {
				adapter.notifyDataSetChanged();
				adapter.notes = NoteRepository.getAllNotes(getContext());
				adapter.notifyDataSetChanged();
			}

			if(selectedDay != null){
				if (calendarView != null) {
					calendarView.setDateSelected(selectedDay, false);
				}
				selectedDay = null;
			}
		}else {
			ArrayList<Reminder> notes = noteRepository.getNotesForDay(calendar);
			if (adapter == null) {
				adapter = new NotesAdapter(notes);
				notesRecyclerView.setAdapter(adapter);
			}
			adapter.notes = notes;
			adapter.notifyDataSetChanged();
		}

		pendingNote = null;
	}

	/**
	 * An empty query restores all notes. Any other query shows the repository's search results,
	 * and the no-results label appears only when that result list is empty. Nothing happens when
	 * getActivity() is null.
	 */
	void filterNotes(String query) {
		if (getActivity() != null) {
			TextView noResultsText = rootView.findViewById(R.id.txt_no_results);
			if (ReminderConfig.dayTheme) {
				noResultsText.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
			} else {
				noResultsText.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_light));
			}
			noResultsText.setVisibility(View.GONE);

			if (query.equals("")) {
				if (adapter != null) {
					adapter.notes = NoteRepository.getAllNotes(getContext());
					adapter.notifyDataSetChanged();
				}
			} else {
				ArrayList<Reminder> results = noteRepository.searchNotes(query);
				if (adapter != null) {
					adapter.notes = results;
					adapter.notifyDataSetChanged();
				}
				if (results.size() <= 0) {
					noResultsText.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Sets the reminder's schedule to midnight and compares its millis with the selected day's
	 * Calendar. A reminder moved to 09:00 the next day, for example, becomes that day's midnight,
	 * does not match, and sets calendarDirty. A reminder with no schedule also sets it. A null
	 * reminder, or no selected day, changes nothing.
	 */
	public void onNoteUpdated(Reminder reminder) {
		if (reminder != null) {
			if(selectedDay != null) {
				Calendar c = selectedDay.getCalendar();

				Calendar reminderCalendar = reminder.getScheduledCalendar();
				boolean onSame = false;
				if(reminderCalendar != null) {
					reminderCalendar.set(Calendar.HOUR_OF_DAY, 0);
					reminderCalendar.set(Calendar.MINUTE, 0);
					reminderCalendar.set(Calendar.SECOND, 0);
					reminderCalendar.set(Calendar.MILLISECOND, 0);

					if(c.getTimeInMillis() == reminderCalendar.getTimeInMillis())
						onSame = true;
				}

				if (!onSame) {
					calendarDirty = true;
				}
			}
		}
	}

	/**
	 * Runs a circular reveal or hide centred near the toolbar's action icons. The centre x is the
	 * width minus the room for itemCount buttons, plus half a button, minus the overflow button
	 * when showMenu is true. With width 1080, buttons 48 wide and itemCount 1, that gives 1080 −
	 * (48 − 24) = 1056 before the overflow width comes off.
	 */
	void animateSearchReveal(int toolbarId, int itemCount, boolean showMenu, boolean reveal) {
		View view = rootView.findViewById(toolbarId);

		int width = view.getWidth();
		// A width of 0 means the view is not laid out yet, so the screen width is used instead.
		if (width == 0) {
			Display display = requireActivity().getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			width = metrics.widthPixels;
		}
		if (itemCount > 0) {
			width -= getResources().getDimensionPixelSize(R.dimen.my_abc_action_button_min_width_material) * itemCount
					- getResources().getDimensionPixelSize(R.dimen.my_abc_action_button_min_width_material) / 2;
		}

		if (showMenu) {
			width -= getResources().getDimensionPixelSize(R.dimen.my_abc_action_button_min_width_overflow_material);
		}

		int height = view.getHeight() / 2;

		Animator anim;
		// A reveal grows from radius 0 to width. A hide shrinks from width to 0 and makes the view
		// INVISIBLE when it ends.
		if (reveal) {
			anim = ViewAnimationUtils.createCircularReveal(view, width, height, 0, width);
		} else {
			anim = ViewAnimationUtils.createCircularReveal(view, width, height, width, 0);
		}

		if (reveal) {
			anim.setDuration(220);
		} else {
			anim.setDuration(220);
		}

		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (!reveal) {
					super.onAnimationEnd(animation);
					view.setVisibility(View.INVISIBLE);
				}
			}
		});

		// The view must be visible before a reveal starts, or the animation would not be seen.
		if (reveal) {
			view.setVisibility(View.VISIBLE);
		}
		anim.start();
	}

	// ************************************ CUSTOM INTERFACES **********************************

	public interface NoteActionListener {
		/**
		 * The fragment sends 0 with a null note for a new note and 2 with the tapped note for a
		 * row click.
		 */
		void onNoteAction(int actionCode, Reminder note);
	}


	// ****************************************** ADAPTER *******************************************

	private class NotesAdapter extends RecyclerView.Adapter implements
			ItemMoveCallback.ItemMoveListener{

		/**
		 * Backing list for the rows, whose positions index into it. Fragment methods replace it
		 * wholesale when the list is filtered.
		 */
		ArrayList<Reminder> notes;

		NotesAdapter(ArrayList<Reminder> notes) {
			this.notes = notes;
		}

		@Override
		public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_note, parent, false);
			return new NoteViewHolder(v);
		}

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Fills a row with its title, state icon, colours and switch, and sets its click,
			// long-press, touch and toggle listeners.
			final NoteViewHolder cHolder = (NoteViewHolder) holder;
			final Reminder note = notes.get(position);

			if(itemHeight <= 0){
				itemHeight = cHolder.mainLayout.getHeight();
			}

			if (note.isPendingNotification()) {
				cHolder.showIcon.setVisibility(View.VISIBLE);
			}else {
				cHolder.showIcon.setVisibility(View.GONE);
			}

			if (note.getStyledText() != null) {
				cHolder.titleText.setText(note.getStyledText());
			} else {
				cHolder.titleText.setText(note.getTitle());
			}

			// Custom-sound notes get alarm icons and other notes get notification icons, each
			// chosen by isUpcoming. A note without a date gets the plain note icon instead of
			// either.
			if (note.isCustomSound()) {
				if (note.isUpcoming()) {
					cHolder.stateIcon.setImageResource(R.drawable.ic_alarm_24dp);
				} else {
					cHolder.stateIcon.setImageResource(R.drawable.ic_no_alarm_24dp);
				}
			} else if (note.isUpcoming()) {
				cHolder.stateIcon.setImageResource(R.drawable.ic_notification_24dp);
			} else {
				cHolder.stateIcon.setImageResource(R.drawable.ic_no_notification_24dp);
			}

			if (!note.hasDate()) {
				cHolder.stateIcon.setImageResource(R.drawable.ic_note_24dp);
			}

			// The checked state comes first so a checked switch takes colour 0 before the empty
			// fallback state matches. Colour 0 is replaced for each note below.
			int[][] states = new int[][]{
					new int[]{android.R.attr.state_checked}, // enabled
					new int[]{}, // disabled
			};
			int[] thumbColors = new int[]{
					Color.RED,
					ContextCompat.getColor(requireActivity(), R.color.gray)
			};

			cHolder.titleText.setShadowLayer(4.0f, 2.0f, 2.0f,
					ContextCompat.getColor(requireContext(), R.color.transparent));

			if (note.isActive()) {
				cHolder.mainLayout.setBackgroundResource(note.getBackgroundResId());
				if (note.isCurrentColorCompatible()) {
					thumbColors[0] = note.getHintColor();
					cHolder.titleText.setTextColor(note.getThemedColor());
					cHolder.stateIcon.setColorFilter(note.getThemedColor());
					cHolder.separatorText.setBackgroundColor(note.getHintColor());
					cHolder.dateText.setTextColor(note.getHintColor());
				} else {
					thumbColors[0] = note.getTransHintColor();
					cHolder.titleText.setTextColor(note.getTextColor());
					cHolder.stateIcon.setColorFilter(note.getTextColor());
					cHolder.separatorText.setBackgroundColor(note.getTransHintColor());
					cHolder.dateText.setTextColor(note.getTransHintColor());
				}

				ColorStateList color = new ColorStateList(states, thumbColors);
				cHolder.enableSwitch.setThumbTintList(color);

				if (note.isUpcoming()) {
					cHolder.dateText.setText(note.getDisplayText());
				} else {
					cHolder.dateText.setText("");
				}

				// Reset before setChecked because a recycled holder still carries the previous
				// bind's change listener, which must ignore this change.
				userToggling = false;
				cHolder.enableSwitch.setChecked(note.isActive());
			} else {
				cHolder.titleText.setTextColor(note.getGrayColor());
				int gray = R.drawable.bg_gray;
				if(ReminderConfig.dayTheme){
					gray = R.drawable.bg_gray_day;
				}
				cHolder.mainLayout.setBackgroundResource(gray);

				if(ReminderConfig.dayTheme){
					cHolder.titleText.setShadowLayer(4.0f, 2.0f, 2.0f, Color.WHITE);
				}

				cHolder.stateIcon.setColorFilter(note.getGrayColor());
				cHolder.dateText.setText("");
				cHolder.separatorText.setBackgroundColor(note.getGrayColor());

				thumbColors[0] = note.getGrayColor();
				ColorStateList color = new ColorStateList(states, thumbColors);
				cHolder.enableSwitch.setThumbTintList(color);
				userToggling = false;
				cHolder.enableSwitch.setChecked(note.isActive());
			}

			cHolder.mainLayout.setOnClickListener(v -> {
				if (listener != null) {
					listener.onNoteAction(2, note);
				}
			});

			// Long press asks for confirmation. Accepting calls removeNoteAt with the note bound
			// here.
			cHolder.mainLayout.setOnLongClickListener(v -> {
				confirmDialog = new ConfirmationDialog();
				confirmDialog.setBody(getString(R.string.confirm_delete));
				confirmDialog.setCancelText(getString(R.string.cancel));
				confirmDialog.setAcceptText(getString(R.string.accept));
				confirmDialog.setListener(() -> removeNoteAt(holder.getAdapterPosition(), note));
				confirmDialog.show(requireActivity().getSupportFragmentManager(), "confirmationDialogFragment");
				return false;
			});

			// Marks the next checked change as user-made. Returning false lets the switch still
			// handle the touch.
			cHolder.enableSwitch.setOnTouchListener((view, motionEvent) -> {
				userToggling = true;
				return false;
			});

			// Only a user toggle activates or deactivates the note. It then refreshes the row and
			// recomputes the calendar marks.
			cHolder.enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (userToggling) {
					if (isChecked) {
						note.activate();
					} else {
						note.deactivate();
					}
					NotesAdapter.this.notifyItemChanged(holder.getAdapterPosition());
					reloadNotes();
					userToggling = false;
				}
			});
		}

		@Override
		public int getItemCount() {
			return notes.size();
		}

		/**
		 * Method to remove and undo note
		 * @param position index of note in the List.
		 */
		void removeNoteAt(int position, Reminder note) {
			commitPendingDeletes();

			if (position < 0 || position >= notes.size()) return;

			notes.remove(position);
			pendingDeletes.add(note);

			undoSnackbar.addCallback(new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar transientBottomBar, int event) {
					for (int i = 0; i < pendingDeletes.size(); i++) {
						Reminder deletedNote = pendingDeletes.get(i);
						noteRepository.deleteNote(deletedNote);
					}
					pendingDeletes.clear();
				}

				@Override
				public void onShown(Snackbar transientBottomBar) {
				}
			});

			// Errors while setting the action or showing the snackbar are ignored, so the calendar
			// bookkeeping below still runs.
			try {
				undoSnackbar.setAction(getString(R.string.undo), v -> {
					pendingDeletes.clear();
					notes.add(position, note);
					notifyItemInserted(position);

					if (position == 0) {
						LinearLayoutManager lm = (LinearLayoutManager) notesRecyclerView.getLayoutManager();
						if(lm != null && lm.findFirstCompletelyVisibleItemPosition() == 0)
							lm.scrollToPosition(0);
					}

					commitPendingDeletes();

					ArrayList<Reminder> dayNotes = noteRepository.getNotesForDay(note.getScheduledCalendar());
					if (dayNotes.size() == 1) {
						reloadNotes();
					}
				});
				undoSnackbar.show();
			} catch (Exception e) {
			}

			// The note is not deleted yet, so a count of 1 means it is the day's only note. That
			// day is then removed from notesDays, or else from alarmDays, and the calendar is
			// redrawn.
			ArrayList<Reminder> dayNotes = noteRepository.getNotesForDay(note.getScheduledCalendar());
			if (dayNotes.size() == 1) {
				CalendarDay day = CalendarDay.from(note.getScheduledCalendar());
				boolean removed = false;
				for (int i = 0; i < notesDays.size(); i++) {
					if (notesDays.get(i).equals(day)) {
						notesDays.remove(i);
						removed = true;
						notesDecorator.setDates(notesDays);
						calendarView.invalidateDecorators();
						break;
					}
				}

				if (!removed) {
					for (int i = 0; i < alarmDays.size(); i++) {
						if (alarmDays.get(i).equals(day)) {
							alarmDays.remove(i);
							alarmDecorator.setDates(alarmDays);
							calendarView.invalidateDecorators();
							break;
						}
					}
				}
			}
			notifyItemRemoved(position);
		}

		@Override
		public boolean onItemMoved(int fromPosition, int toPosition) {
			Collections.swap(notes, fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
			return false;
		}

		/**
		 * Removes the swiped note.
		 * @param position index of the note in the list.
		 */
		@Override
		public void onItemSwiped(int position) {
			//Close the confirmation dialog if there is one.
			if(confirmDialog != null)
				confirmDialog.dismiss();

			// The swiped row's note goes through the same parked-removal path as a confirmed long
			// press.
			Reminder n = notes.get(position);
			removeNoteAt(position, n);
		}

		@Override
		public long getItemId(int position) {
			// Uses the reminder's id as the item id.
			return notes.get(position).getId();
		}

		/**
		 * The viewHolder for the note.
		 */
		class NoteViewHolder extends RecyclerView.ViewHolder {

			final TextView titleText;
			final SwitchCompat enableSwitch;
			final ImageView showIcon;
			final ImageView stateIcon;
			final TextView separatorText;
			final TextView dateText;
			final RelativeLayout mainLayout;

			/**
			 * Looks up each row view once, so binding does not search the layout again.
			 */
			NoteViewHolder(View itemView) {
				super(itemView);
				titleText = itemView.findViewById(R.id.txt_title);
				enableSwitch = itemView.findViewById(R.id.switch_enable);
				showIcon = itemView.findViewById(R.id.img_to_show);
				stateIcon = itemView.findViewById(R.id.img_state);
				separatorText = itemView.findViewById(R.id.txt_separator);
				dateText = itemView.findViewById(R.id.txt_date_row);
				mainLayout = itemView.findViewById(R.id.lay_main);
			}
		}
	}
}
