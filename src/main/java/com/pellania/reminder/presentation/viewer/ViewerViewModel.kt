/*
 * Drives the note viewer screen. handleAction routes each ViewerAction in one of two ways: to a
 * repository or use-case call launched on the IO dispatcher, or to direct state and device changes
 * on the caller's thread. Screen state lives in a MutableStateFlow exposed read-only as uiState,
 * and one-off events go through a Channel read as events. pendingNote holds a note copy that
 * Notify updates and Load copies into currentNote, which Export needs to be non-null. Saved-state
 * arguments supply the note id and whether the viewer was opened from a notification.
 */
package com.pellania.reminder.presentation.viewer

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import common.AppDispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import model.NoteState
import state.AppState
import ui.ViewerAction
import ui.ViewerState
import usecases.AppContextProvider
import usecases.GetNote
import usecases.LaunchLostReminders
import usecases.NoteRepository

class ViewerViewModel(
    savedStateHandle: SavedStateHandle,
    private val noteRepository: NoteRepository,
    private val notificationScheduler: AppContextProvider,
    private val reminderFormatter: GetNote,
    private val noteActions: NoteRepository,
    private val appContextProvider: AppContextProvider,
    private val settingsStore: NoteRepository,
    private val alarmSilencer: NoteRepository,
    private val reminderScheduler: NoteRepository,
    private val noteDeleter: NoteRepository,
    private val notesExporter: LaunchLostReminders,
    private val dispatchers: AppDispatchers,
) : ViewModel() {

    /**
     * Starts from fixed positional defaults; init then overwrites only viewingFromNotification
     * from saved state, so the other fields keep these values until an action changes them.
     */
    private val mutableState = MutableStateFlow(ViewerState(null, false, true, false, false))
    internal val uiState = mutableState.asStateFlow()

    /**
     * A default Channel is a rendezvous channel, so a send suspends until a collector takes the
     * event, and receiveAsFlow hands each event to only one collector.
     */
    private val mutableEvents = Channel<ViewerEvent>()
    internal val events = mutableEvents.receiveAsFlow()

    var pendingNote: NoteState? = null

    /**
     * The !! makes construction throw NullPointerException when the saved state has no noteId;
     * there is no fallback id.
     */
    private val noteId: Int = savedStateHandle.get<Int>("noteId")!!
    /**
     * Defaults to true when the argument is absent, so a missing flag treats the screen as opened
     * from a notification.
     */
    private val viewingFromNote =
        savedStateHandle.get<Boolean>("viewingFromNotification") ?: true

    init {
        mutableState.value = uiState.value.copy(viewingFromNotification = viewingFromNote)
    }

    fun handleAction(action: ViewerAction) {
        when (action) {
            ViewerAction.Load -> {
                // Copies whatever pendingNote holds at this moment, possibly null, into
                // currentNote synchronously, before the load coroutine even starts.
                currentNote = pendingNote
                viewModelScope.launch(dispatchers.io()) {
                    loadNote()
                }
            }

            is ViewerAction.Notify -> {
                val silence = action.silenced
                // Updates the local copy at once on the caller's thread, before the silence call
                // on IO runs; a null pendingNote stays null.
                pendingNote = pendingNote?.copy(silenced = silence)
                viewModelScope.launch(dispatchers.io()) {
                    notifySilenced(silence)
                }
            }

            ViewerAction.Vibrate -> {
                // Records the vibration through the repository first, then plays a 50 ms haptic
                // pulse directly on the caller's thread.
                noteActions.vibrate(noteId)
                val context = appContextProvider.context
                // From API 31 (S) the default vibrator comes from VibratorManager; older releases
                // use the deprecated VIBRATOR_SERVICE.
                val vibrator =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val vibratorManager =
                            context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                        vibratorManager.defaultVibrator
                    } else {
                        @Suppress("DEPRECATION")
                        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    }
                // VibrationEffect exists from API 26 (O); below that the deprecated vibrate(long)
                // takes the duration in milliseconds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(
                        VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
                    )
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(50)
                }
            }

            is ViewerAction.Edit -> viewModelScope.launch(dispatchers.io()) {
                editNote(action)
            }

            // Launches only when currentNote is non-null, which in this class holds only after a
            // Load copied a non-null pendingNote.
            ViewerAction.Export -> currentNote?.let {
                viewModelScope.launch(dispatchers.io()) {
                    exportNote()
                }
            }

            is ViewerAction.Delete -> {
                val note = action.note
                viewModelScope.launch(dispatchers.io()) {
                    noteDeleter.delete(note)
                }
            }

            // Runs synchronously and makes no repository call, unlike Notify.
            ViewerAction.Silence -> setSilenced(true)
        }
    }

    private suspend fun exportNote() =
        notesExporter.export(currentNote)

    private suspend fun editNote(action: ViewerAction.Edit) =
        noteActions.edit(noteId, action)

    private suspend fun notifySilenced(silenced: Boolean) =
        alarmSilencer.silence(silenced)

    private suspend fun loadNote() =
        noteRepository.load(noteId)

    private fun setSilenced(silenced: Boolean) {
        // Sets the process-wide AppState flag first, then emits a copy of the current ui state
        // with only silenced changed.
        AppState.silenced = silenced
        mutableState.value = uiState.value.copy(silenced = silenced)
    }

    internal var currentNote: NoteState? = null

    internal var loading = false
}
