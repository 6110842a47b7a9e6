/*
 * Drives the notes screen. A MutableStateFlow of NotesUiState, exposed as uiStateFlow, carries the
 * screen state, and a Channel exposed as eventFlow carries one-off events. Construction restores
 * the selected date from SavedStateHandle, reads the dark-theme setting, and starts the loading
 * and observer coroutines on the IO dispatcher. onEvent maps each UiEvent either to a state copy
 * or to a coroutine. Every change of selected date or query goes through loadNotes, which cancels
 * the previous load held in pendingJob, so only the newest request keeps running.
 */
package com.pellania.reminder.presentation.notes

import actions.PendingActions
import android.widget.FrameLayout
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.internal.ads.Fb
import common.DispatcherProvider
import common.UiEvent
import j6.b_2
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import model.ItemCard
import notesscreen.ClearSelection
import notesscreen.DateChanged
import notesscreen.DateSelected
import notesscreen.DateSelectedEvent
import notesscreen.DeleteRequested
import notesscreen.FilterSelected
import notesscreen.ItemSelected
import notesscreen.NotesTheme
import notesscreen.NotesUiState
import notesscreen.QueryChanged
import notesscreen.Refresh
import notesscreen.SearchToggled
import notesscreen.ShareRequested
import repository.BackupManager
import repository.CalendarStore
import repository.DataRepository
import repository.PreferencesRepository
import ui.lastClickedIndex
import java.util.Calendar

class NotesViewModel(
    private val preferences: PreferencesRepository,
    private val reminderRepository: DataRepository,
    private val savedState: SavedStateHandle,
    private val noteRepository: DataRepository,
    private val settingsStore: PreferencesRepository,
    private val notificationSettings: PreferencesRepository,
    private val calendarStore: CalendarStore,
    private val appSettings: PreferencesRepository,
    private val backupManager: BackupManager,
    private val themeSettings: PreferencesRepository,
    private val dispatchers: DispatcherProvider
) : ViewModel() {

    private val eventChannel = Channel<UiEvent>()
    val eventFlow = eventChannel.receiveAsFlow()

    /**
     * The initial state is built in NotesUiState's positional constructor order, with the calendar
     * day derived from the current time through b_2.c. init then replaces selectedDate,
     * calendarDay and isDarkTheme.
     */
    private val uiState = MutableStateFlow(
        NotesUiState(
            emptyList(),
            false,
            null,
            b_2.c(Calendar.getInstance()),
            false,
            "",
            false,
            emptyList(),
            emptyList(),
            false,
            false,
            false,
            NotesTheme.Default
        )
    )
    val uiStateFlow = uiState.asStateFlow()

    /**
     * The notes load currently running. loadNotes cancels it before starting another.
     */
    private var pendingJob: Job? = null
    /**
     * Set by DateSelected and checked by FilterSelected, which does nothing while this is null.
     */
    private var selectedItem: ItemCard? = null
    var rootFrame: FrameLayout? = null
    private var nativeAd: Fb? = null
    private var isDirty: Boolean = false

    /**
     * Both indexes start at RecyclerView.NO_POSITION (-1), meaning no position has been recorded
     * yet.
     */
    var firstIndex: Int = RecyclerView.NO_POSITION
    private var lastIndex: Int = RecyclerView.NO_POSITION
    private val pendingActions = PendingActions()

    init {
        // Null when nothing was saved under "selectedDate", in which case the state holds null.
        val savedDate = savedState.get<Long>("selectedDate")
        val dark = themeSettings.isDarkTheme()
        uiState.value = uiState.value.copy(
            selectedDate = savedDate,
            calendarDay = b_2.c(Calendar.getInstance()),
            isDarkTheme = dark
        )
        // The initial load, the settings observer and each other observer run in separate IO
        // coroutines, so one that suspends indefinitely does not hold up the rest.
        viewModelScope.launch(dispatchers.io()) {
            loadInitialNotes()
        }
        viewModelScope.launch(dispatchers.io()) {
            observeSettings()
        }
        // Called after the state copy above, so the load reads the restored selectedDate and not
        // the constructor default.
        loadNotes()
        viewModelScope.launch(dispatchers.io()) {
            observeBackup()
        }
        viewModelScope.launch(dispatchers.io()) {
            observeReminders()
        }
    }

    override fun onCleared() {
        this.nativeAd?.a()
    }

    /**
     * Snapshots the date and query before launching, so the coroutine uses the values at call time
     * even if the state changes while it runs. Callers must therefore update uiState first. For
     * example, QueryChanged("ab") stores "ab", then calls here, which cancels a load still running
     * for "a".
     */
    fun loadNotes() {
        val state = uiState.value
        val date = state.selectedDate
        val query = state.query
        pendingJob?.cancel()
        pendingJob = viewModelScope.launch(dispatchers.io()) {
            loadNotesFor(date, query)
        }
    }

    fun onEvent(event: UiEvent) {
        when (event) {
            is DateChanged -> {
                val calendar = Calendar.getInstance()
                // showDatePicker is true when the current calendar month differs from event.date.v
                // or the current year differs from event.date.q. The infix or evaluates both
                // comparisons.
                uiState.value = uiState.value.copy(
                    showDatePicker = (calendar.get(Calendar.MONTH) != event.date.v) or
                            (calendar.get(Calendar.YEAR) != event.date.q),
                    calendarDay = event.date
                )
            }

            is DateSelected -> {
                selectedItem = event.date
                viewModelScope.launch(dispatchers.io()) { selectDate(event.date) }
            }

            is DateSelectedEvent -> {
                uiState.value = uiState.value.copy(selectedDate = event.date)
                // Writing the date to SavedStateHandle lets init restore it after the process is
                // recreated.
                savedState["selectedDate"] = event.date
                loadNotes()
            }

            is QueryChanged -> {
                uiState.value = uiState.value.copy(query = event.query)
                loadNotes()
            }

            is SearchToggled -> {
                // Closing search clears the query and reloads, so results are no longer narrowed
                // by the old text. Opening search only sets the flag and leaves the current list
                // as it is.
                if (!event.isSearching) {
                    uiState.value = uiState.value.copy(isSearching = event.isSearching, query = "")
                    loadNotes()
                } else {
                    uiState.value = uiState.value.copy(isSearching = event.isSearching)
                }
            }

            is FilterSelected -> {
                if (selectedItem != null) viewModelScope.launch(dispatchers.io()) { applyFilter() }
            }

            Refresh -> {
                // Acts only when the list is empty; with items present, Refresh does nothing. Each
                // time it does act, it launches fresh observer coroutines alongside any started
                // earlier, which are not cancelled.
                if (uiState.value.items.isEmpty()) {
                    loadNotes()
                    viewModelScope.launch(dispatchers.io()) { observeBackup() }
                    viewModelScope.launch(dispatchers.io()) { observeReminders() }
                    viewModelScope.launch(dispatchers.io()) { }
                }
            }

            is ItemSelected -> {
                // Stores the tapped index in the shared lastClickedIndex before the coroutine
                // starts, so the index is recorded even if handling is delayed.
                lastClickedIndex = event.index
                viewModelScope.launch(dispatchers.io()) {
                    handleItemSelected(event.id, event.index)
                }
            }

            is DeleteRequested -> {
                // Delete confirmation runs on dispatchers.default, unlike the IO work in the other
                // branches.
                viewModelScope.launch(dispatchers.default) { confirmDelete(event) }
            }

            is ShareRequested -> {
                viewModelScope.launch(dispatchers.io()) { shareNote(event) }
            }

            is ClearSelection -> {
                uiState.value = uiState.value.copy(defaultTheme = NotesTheme.Default)
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }

    // region Observers

    private suspend fun loadInitialNotes() {
    }

    private suspend fun observeSettings() {
    }

    suspend fun observeReminders() {
    }


    private suspend fun observeBackup() {
    }

    // endregion

    // region Actions

    private suspend fun loadNotesFor(selectedDate: Long?, query: String) {
    }

    private suspend fun selectDate(selectedDate: ItemCard?) {
    }

    private suspend fun applyFilter() {
    }

    private suspend fun handleItemSelected(id: Long, index: Int) {
    }

    private suspend fun confirmDelete(event: DeleteRequested) {
    }

    private suspend fun shareNote(event: ShareRequested) {
    }

    // endregion
}
