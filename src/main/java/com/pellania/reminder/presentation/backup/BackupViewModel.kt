/*
 * Runs a backup screen by keeping one BackupUiState in a StateFlow and turning each event from
 * onEvent into a coroutine on the IO dispatcher. Each coroutine shows a busy indicator, calls
 * BackupUseCase or the AppContainer, and writes the result back into the state. Building the view
 * model starts a refresh of the stored backup info. initialize must then be called with the
 * activity to load the account and possibly start an automatic restore. Item edits and refreshes
 * each keep one job, so a newer one cancels the older, while the other actions run side by side.
 */
package com.pellania.reminder.presentation.backup

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import backupui.BackupEvent
import backupui.BackupUiState
import backupui.DeleteEvent
import backupui.DismissEvent
import backupui.ExportEvent
import backupui.ImportEvent
import backupui.ItemEvent
import backupui.ProgressEvent
import backupui.ProgressState
import backupui.ReloadEvent
import backupui.RestoreEvent
import backupui.RetryEvent
import backupui.ShareEvent
import backupui.SignOutEvent
import com.pellania.reminder.R
import com.pellania.reminder.presentation.MainActivity
import dispatch.AppDispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import progress.BackupProgress
import usecase.AppContainer
import usecase.BackupUseCase

class BackupViewModel(
    private val container: AppContainer,
    private val backupUseCase: BackupUseCase,
    private val savedStateHandle: SavedStateHandle,
    private val dispatchers: AppDispatchers
) : ViewModel() {

    /**
     * Read from SavedStateHandle, so a view model recreated after process death skips the load
     * that already ran.
     */
    private var initialized: Boolean = savedStateHandle["initialized"] ?: false

    /**
     * Built from positional arguments, so their order must match BackupUiState's constructor,
     * while every later change uses copy with named fields.
     */
    private val _state = MutableStateFlow(
        BackupUiState(false, false, true, BackupProgress.Default, ProgressState.Idle, listOf(), false, null, false)
    )
    val state: StateFlow<BackupUiState> = _state.asStateFlow()

    /**
     * A default Channel has no buffer, so a send suspends until the UI collects it, and
     * receiveAsFlow hands each event to only one collector.
     */
    private val _events = Channel<BackupEvent>()
    val events = _events.receiveAsFlow()

    /**
     * Kept so that starting the same kind of work again can cancel the run still in progress.
     */
    private var initJob: Job? = null
    private var refreshJob: Job? = null
    private var itemJob: Job? = null

    /**
     * refreshJob holds this first refresh so that RetryEvent and DismissEvent can cancel it.
     */
    init {
        refreshJob = viewModelScope.launch(dispatchers.io) {
            suspendRefresh()
        }
    }

    /**
     * The flag is set before the launch, so repeated calls, for example after a rotation, never
     * start a second load; the coroutine holds the activity until it ends.
     */
    fun initialize(activity: MainActivity) {
        if (!initialized) {
            initialized = true
            savedStateHandle["initialized"] = true
            initJob?.cancel()
            initJob = viewModelScope.launch(dispatchers.io) {
                suspendLoad(activity)
            }
        }
    }

    fun onEvent(event: BackupEvent) {
        when (event) {
            is ItemEvent -> {
                // A new item edit cancels the previous one, so quick edits don't run updateInfo
                // side by side.
                itemJob?.cancel()
                itemJob = viewModelScope.launch(dispatchers.io) {
                    suspendEvent(event)
                }
            }

            DismissEvent -> {
                // Cancelling the refresh leaves backupInfo as it was and only resets the progress
                // display.
                refreshJob?.cancel()
                _state.value = state.value.copy(
                    progressState = BackupProgress.Default,
                    progressFab = ProgressState.Hidden,
                )
            }

            ReloadEvent -> {
                viewModelScope.launch(dispatchers.io) {
                    suspendReload()
                }
            }

            RetryEvent -> {
                // The loading indicator is set here, before the launch, so the UI changes at once,
                // and suspendRefresh then restarts the refresh from the beginning.
                _state.value = state.value.copy(
                    progressFab = ProgressState.Loading(R.string.english_please_wait),
                )
                refreshJob?.cancel()
                refreshJob = viewModelScope.launch(dispatchers.io) {
                    suspendRefresh()
                }
            }

            is ProgressEvent -> {
                // Lets the UI replace the progress value directly.
                _state.value = state.value.copy(progressState = event.state)
            }

            is ImportEvent -> {
                viewModelScope.launch(dispatchers.io) {
                    suspendResult(event)
                }
            }

            is SignOutEvent -> {
                viewModelScope.launch(dispatchers.io) {
                    suspendSignOut(event.activity)
                }
            }

            is DeleteEvent -> {
                viewModelScope.launch(dispatchers.io) {
                    suspendDelete()
                }
            }

            is RestoreEvent -> viewModelScope.launch(dispatchers.io) {
                suspendImport(event.activity)
            }

            is ExportEvent -> {
                viewModelScope.launch(dispatchers.io) {
                    suspendExport(event.activity)
                }
            }

            is ShareEvent -> {
                viewModelScope.launch(dispatchers.io) {
                    suspendShare(event.activity)
                }
            }
        }
    }

    /**
     * allowExit turns true only when getAccount returns an account, and a missing account is saved
     * as an empty lastBackup. allowFab needs both no local data and sync() returning true.
     */
    private suspend fun suspendLoad(activity: MainActivity) {
        _state.value = state.value.copy(allowExit = false, progressFab = ProgressState.Busy())
        val lastSync = backupUseCase.getAccount(activity)
        val info = backupUseCase.app.getInfo()
        val updatedInfo = info.copy(lastBackup = lastSync ?: "")
        backupUseCase.saveInfo(updatedInfo)
        _state.value = state.value.copy(
            allowExit = lastSync != null,
            allowFab = !backupUseCase.hasLocalData() && backupUseCase.app.sync(),
            backupInfo = updatedInfo,
        )
        // The automatic reload only runs while the stored value is still 0 and nothing is there locally
        if (container.app.getData().first() != 0L) {
            _state.value = state.value.copy(progressFab = ProgressState.Hidden)
            return
        }
        if (backupUseCase.hasLocalData()) {
            _state.value = state.value.copy(progressFab = ProgressState.Hidden)
            return
        }
        if (backupUseCase.app.sync()) {
            // Started as its own coroutine so suspendLoad can return, and the busy indicator set
            // above is hidden by suspendReload's first step.
            viewModelScope.launch(dispatchers.io) {
                suspendReload()
            }
        } else {
            _state.value = state.value.copy(progressFab = ProgressState.Hidden)
        }
    }

    /**
     * Shows loading while getInfo runs, then puts the fetched info into the state.
     */
    private suspend fun suspendRefresh() {
        _state.value = state.value.copy(
            progressFab = ProgressState.Loading(R.string.english_please_wait),
        )
        val info = backupUseCase.app.getInfo()
        _state.value = state.value.copy(
            progressFab = ProgressState.Hidden,
            backupInfo = info,
        )
    }

    private suspend fun suspendReload() {
        _state.value = state.value.copy(
            progressState = BackupProgress.Default,
            progressFab = ProgressState.Hidden,
        )
        // With three reminders, progress goes 1/3, 2/3 and 3/3 as each one is restored, and then
        // resets to Default.
        val reminders = container.app.getRemindersPlain()
        // update applies the change as an atomic compare-and-set on the flow, so the count isn't
        // lost even when another coroutine changes the state at the same time.
        val log: (Int) -> Unit = { i ->
            _state.update { it.copy(progressState = BackupProgress(i, reminders.size)) }
        }
        for ((i, it) in reminders.withIndex()) {
            backupUseCase.restore(it)
            // withIndex counts from zero, so i + 1 is the number already restored.
            log(i + 1)
        }
        _state.value = state.value.copy(progressState = BackupProgress.Default)
    }

    private suspend fun suspendImport(activity: MainActivity) {
        _state.value = state.value.copy(
            progressFab = ProgressState.Loading(R.string.english_please_wait),
        )
        backupUseCase.importBackup(activity)
        _state.value = state.value.copy(progressFab = ProgressState.Hidden)
    }

    private suspend fun suspendSignOut(activity: MainActivity) {
        _state.value = state.value.copy(
            progressFab = ProgressState.Loading(R.string.english_please_wait),
        )
        // After signing out, exit is blocked again because no account is linked any more.
        backupUseCase.signOut(activity)
        _state.value = state.value.copy(
            allowExit = false,
            progressFab = ProgressState.Hidden,
        )
    }

    private suspend fun suspendDelete() {
        _state.value = state.value.copy(
            progressFab = ProgressState.Loading(R.string.english_please_wait),
        )
        backupUseCase.deleteBackup()
        _state.value = state.value.copy(progressFab = ProgressState.Hidden)
    }

    private suspend fun suspendShare(activity: MainActivity) {
        _state.value = state.value.copy(
            progressFab = ProgressState.Loading(R.string.english_please_wait),
        )
        backupUseCase.share(activity)
        _state.value = state.value.copy(progressFab = ProgressState.Hidden)
    }

    private suspend fun suspendResult(event: ImportEvent) {
        _state.value = state.value.copy(
            progressFab = ProgressState.Loading(R.string.english_please_wait),
        )
        // Passes on the uri and result code from the event unchanged, and the indicator is hidden
        // once handleResult returns.
        backupUseCase.handleResult(event.activity, event.uri, event.code)
        _state.value = state.value.copy(progressFab = ProgressState.Hidden)
    }

    private suspend fun suspendEvent(event: ItemEvent) {
        _state.value = state.value.copy(
            progressFab = ProgressState.Loading(R.string.english_please_wait),
        )
        // updateInfo returns the new info, which replaces backupInfo in the state.
        val updatedInfo = backupUseCase.updateInfo(event.code, event.value)
        _state.value = state.value.copy(
            progressFab = ProgressState.Hidden,
            backupInfo = updatedInfo,
        )
    }

    private suspend fun suspendExport(activity: MainActivity) {
        _state.value = state.value.copy(
            progressState = BackupProgress.Default,
            progressFab = ProgressState.Hidden,
        )
        val reminders = container.app.getRemindersPlain()
        // The upload reports its own counter i, and it is shown out of the total number of
        // reminders loaded just above.
        backupUseCase.upload(activity, reminders) { i ->
            _state.update { it.copy(progressState = BackupProgress(i, reminders.size)) }
        }
        // The account is read again after the upload, and a missing one becomes an empty
        // lastBackup, as in suspendLoad.
        val lastSync = backupUseCase.getAccount(activity) ?: ""
        val info = backupUseCase.app.getInfo()
        val updatedInfo = info.copy(lastBackup = lastSync)
        backupUseCase.saveInfo(updatedInfo)
        // Progress is reset only after the new info is saved, so the bar stays up until the upload
        // and the save are both done.
        _state.value = state.value.copy(
            progressState = BackupProgress.Default,
            backupInfo = updatedInfo,
        )
    }
}
