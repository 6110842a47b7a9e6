/*
 * Holds the main screen's state in a MutableStateFlow, exposed read-only as uiStateFlow, and sends
 * one-off events through a Channel exposed as eventFlow. The UI calls onEvent with a UiEvent. Each
 * branch either copies the current MainUiState with some fields changed or launches a coroutine on
 * the dispatcher from DispatcherProvider.io(). Dark-theme state is read from preferences at
 * construction and written back on ToggleDarkTheme, so the stored setting and the published state
 * agree. Backup work is tracked in pendingJob, which is cancelled when a new backup is requested
 * or the backup is cancelled.
 */
package com.pellania.reminder.presentation.main

import alarm.AlarmScheduler
import android.widget.FrameLayout
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.internal.ads.Fb
import common.DispatcherProvider
import common.UiEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import mainscreen.BackupFinished
import mainscreen.MainEvent
import mainscreen.MainStatus
import mainscreen.MainUiState
import mainscreen.NavigateToNotes
import mainscreen.OpenActivity
import mainscreen.PageSelected
import mainscreen.RestoreRequested
import mainscreen.SortChanged
import mainscreen.SortOrder
import mainscreen.StatusChanged
import mainscreen.ThemeChanged
import mainscreen.ThemeOption
import mainscreen.ToggleDarkTheme
import model.BackupProgress
import navigation.MainPage
import repository.DataRepository
import repository.PreferencesRepository

class MainViewModel(
    val preferences: PreferencesRepository,
    val reminderRepository: DataRepository,
    val backupRepository: DataRepository,
    val settingsStore: PreferencesRepository,
    val alarmScheduler: AlarmScheduler,
    val savedState: SavedStateHandle,
    val dispatchers: DispatcherProvider
) : ViewModel() {

    /**
     * Starts idle on the Notes page with default sort and theme and a BackupProgress of all zeros.
     * The unnamed Boolean arguments follow MainUiState's constructor order, so reordering that
     * constructor silently changes which flag each one sets.
     */
    private val uiState =
        MutableStateFlow(
            MainUiState(
                MainStatus.Idle,
                MainPage.Notes,
                SortOrder.Default,
                false,
                false,
                true,
                false,
                true,
                false,
                ThemeOption.Default,
                progress = BackupProgress(false, 0,0, 0, 0, 0)
            )
        )
    val uiStateFlow = uiState.asStateFlow()

    /**
     * Uses the default rendezvous capacity, so a send suspends until a collector of eventFlow
     * takes it. receiveAsFlow hands each event to only one collector.
     */
    private val eventChannel = Channel<UiEvent>()
    val eventFlow = eventChannel.receiveAsFlow()

    var rootFrame: FrameLayout? = null
    private var nativeAd: Fb? = null
    private var adsReady: Boolean = false

    /**
     * Read once at construction, and true when the saved state has no "checkBackupState" entry.
     */
    private val checkBackupRequested: Boolean =
        savedState.get<Boolean>("checkBackupState") ?: true

    /**
     * Keeps a reference to the latest backup coroutine so that a later request or cancel can stop
     * it.
     */
    private var pendingJob: Job? = null

    init {
        // Replaces the constructor's isDarkTheme value with the stored preference during
        // construction, before any collector can read the flow.
        uiState.value = uiStateFlow.value.copy(isDarkTheme = preferences.isDarkTheme())
        viewModelScope.launch {
            observePreferences()
        }
    }

    /**
     * The ?. call skips releasing when no nativeAd was ever assigned.
     */
    override fun onCleared() {
        this.nativeAd?.a()
    }

    fun onEvent(event: UiEvent) {
        when (event) {
            is StatusChanged -> {
                uiState.value = uiStateFlow.value.copy(status = event.status)
            }

            is ToggleDarkTheme -> {
                // Reads the stored preference rather than uiState, so the toggle flips what is
                // persisted. For example, stored true gives newValue false, which is saved and
                // then published.
                val newValue = !preferences.isDarkTheme()
                preferences.setDarkTheme(newValue)
                uiState.value = uiStateFlow.value.copy(isDarkTheme = newValue)
            }

            is PageSelected -> {
                uiState.value = uiStateFlow.value.copy(page = event.page)
            }
            is ThemeChanged -> preferences.setTheme(event.isDark)
            is SortChanged -> uiState.value = uiStateFlow.value.copy(sortOrder = event.sortOrder)
            MainEvent.CancelBackup -> {
                pendingJob?.cancel()
                uiState.value = uiStateFlow.value.copy(sortOrder = SortOrder.Default, theme = ThemeOption.Default)

            }
            MainEvent.RequestBackup -> {
                // Cancelling before reassigning keeps at most one backup coroutine referenced. A
                // second request replaces the first instead of running beside it.
                pendingJob?.cancel()
                pendingJob = viewModelScope.launch(dispatchers.io()) {
                }
            }
            is BackupFinished -> {
                uiState.value = uiStateFlow.value.copy(isBackupRunning = event.isRunning)
            }
            is NavigateToNotes -> viewModelScope.launch(dispatchers.io()) {
            }

            is RestoreRequested ->
                viewModelScope.launch(dispatchers.io()) {
                }

            is OpenActivity -> {
                viewModelScope.launch(dispatchers.io()) {
                }
            }

            // Runs refreshNativeAd on the IO dispatcher, so the ad work stays off the caller's
            // thread.
            MainEvent.InitializeAds -> viewModelScope.launch(dispatchers.io()) { refreshNativeAd() }

            MainEvent.HideAds -> {
                uiState.value = uiStateFlow.value.copy(isFabVisible = false)
            }

            MainEvent.ShowAds -> {
                uiState.value = uiStateFlow.value.copy(isAdsVisible = true)
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }

    suspend private fun observePreferences() {
    }

    private suspend fun refreshNativeAd() {
    }
}
