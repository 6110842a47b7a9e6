/*
 * Holds the editing state of one note and turns the screen's events into state changes, saved
 * settings, sound playback, speech recognition and saving. Each event goes through onEvent, which
 * replaces the EditorState in _state with a copy, starts background work on viewModelScope for
 * settings writes, loading and storage, and then writes the current note into savedStateHandle so
 * that init can restore it. One-time effects such as available languages or a muted volume go out
 * through effectChannel. Saving runs updateNextDate, saveNote and rescheduleIfNeeded in that order
 * on the io dispatcher. The speech helper and sound player are shared through the AppContainer
 * reached via holder.value of the injected services, and onCleared stops the player and drops the
 * helper.
 */
package com.pellania.reminder.presentation.editor

import alarm.PendingSave
import android.app.AlarmManager
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.widget.Toast
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.AppContainer
import editor.EditorDialog
import editor.EditorEffect
import editor.EditorEvent
import editor.EditorSpeechListener
import editor.EditorState
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.Note
import model.NoteRepetition
import model.Sound
import platform.SettingsStore
import platform.SpeechHelper
import service.PreferenceFlow
import usecase.AppService
import usecase.AppUseCase
import usecase.ReminderScheduler
import util.AppDispatchers
import util.TimeUtils
import java.util.Calendar
import java.util.Locale

/**
 * Several injected services are used only to reach the shared AppContainer through holder.value;
 * each of those casts fails if holder holds something other than an AppContainer.
 */
class EditorViewModel(
    val noteRepository: AppUseCase,
    val reminderScheduler: ReminderScheduler,
    val alarmRepository: AppUseCase,
    val settingsRepository: AppUseCase,
    val voiceController: AppService,
    val savedStateHandle: SavedStateHandle,
    val speechController: AppUseCase,
    val ringtoneRepository: AppService,
    val reminderRepository: AppService,
    val audioController: AppUseCase,
    val notificationRepository: AppService,
    val vibrationController: AppUseCase,
    val alarmController: AppService,
    val dispatchers: AppDispatchers
) : ViewModel() {

    /**
     * Read only by rescheduleIfNeeded: when the note has no postponed time, the note is scheduled
     * again only if this is non-null.
     */
    var previousAlarmTime: Long? = null
    /**
     * Job of the last speech result; a new result cancels it before starting its own.
     */
    var saveJob: Job? = null
    var toast: Toast? = null
    var initialized = false
    /**
     * Used by init in place of a default note when present.
     */
    val initialNote = savedStateHandle.get<Note>("note")
    var originalNote = savedStateHandle.get<Note>("originalNote")
    /**
     * Only DeleteClicked reads it; when it is absent, deleting does nothing.
     */
    val noteId = savedStateHandle.get<Int>("noteId")
    val day = savedStateHandle.get<Long>("day")
    /**
     * A channel created with Channel() has no buffer, so each send suspends until the screen
     * collects it; this is why every send runs inside a coroutine.
     */
    val effectChannel = Channel<EditorEffect>()
    /**
     * receiveAsFlow hands each effect to only one collector, once.
     */
    val events = effectChannel.receiveAsFlow()

    /**
     * Placeholder with an empty Note until init replaces it; init compares the note against this
     * exact instance.
     */
    val _state = MutableStateFlow(
        EditorState(Note(), null, null, "", EditorDialog.None, false, true, false, false, false, "")
    )

    val state: StateFlow<EditorState> = _state.asStateFlow()

    init {
        // Languages are loaded before the note is set, so a language effect can be sent before the
        // note is there. A note restored from saved state is used instead of a new default, and a
        // note that a load or restore event set in the meantime is kept.
        viewModelScope.launch(dispatchers.io) {
            val loading = state.value.note
            loadLanguages()
            val note = initialNote ?: createDefaultNote()
            // Identity is compared, not equality, so any event that replaced the note in the
            // meantime keeps its note, even one with equal content.
            if (state.value.note === loading) _state.value = state.value.copy(note = note)
        }
    }

    // A new note takes its type, volume and vibration from the settings
    suspend fun createDefaultNote(): Note {
        // Keys 20, 11 and 13 are the notification mode, volume and vibration settings. The mode
        // falls back to notification, volume to 7 and vibration to 0 when nothing is saved.
        val isNotification = PreferenceFlow(
            SettingsStore.get((voiceController.holder.value as AppContainer).application).dataStore.data, 20
        ).first() as Boolean? ?: true
        val volume = PreferenceFlow(
            SettingsStore.get((voiceController.holder.value as AppContainer).application).dataStore.data, 11
        ).first() as Int? ?: 7
        val vibration = PreferenceFlow(
            SettingsStore.get((voiceController.holder.value as AppContainer).application).dataStore.data, 13
        ).first() as Int? ?: 0
        // Every other field keeps the Note default.
        return Note(volume = volume, vibration = vibration, isNotification = isNotification)
    }

    // The saved alarm sound, or the default one when none is saved or found
    suspend fun loadAlarmSound(): Sound? {
        // first() reads only the current stored value and ends the collection.
        val uri = PreferenceFlow(
            SettingsStore.get((voiceController.holder.value as AppContainer).application).dataStore.data, 9
        ).first() as String?
        val sound = ringtoneRepository.findSound(uri ?: "")
        // A missing uri still goes through findSound; only a null result leads to the default.
        if (sound != null) {
            return sound
        }
        // loadNotificationSound passes true here instead.
        return reminderRepository.getDefaultSound(false)
    }

    /**
     * Gets the available languages from the shared SpeechHelper, creating it if onCleared dropped
     * it, then settles the language: a stored choice wins, otherwise the helper's suggestion,
     * otherwise the device language, and that fallback is saved. The language goes to
     * noteRepository, LanguagesAvailable is sent only for a non-empty list, and the state gets the
     * list and the stored language.
     */
    suspend fun loadLanguages() {
        val container = noteRepository.holder.value as AppContainer
        if (container.speechHelper == null) {
            container.speechHelper = SpeechHelper(container.application)
        }
        val speechHelper = container.speechHelper!!
        val result = speechHelper.loadLanguages()
        val languages = result.first
        var language = PreferenceFlow(
            SettingsStore.get((voiceController.holder.value as AppContainer).application).dataStore.data, 15
        ).first() as String?
        if (language == null) {
            // Example: nothing stored, no suggestion from the helper and a German device locale
            // give "de", which is then saved and used.
            language = result.second ?: Locale.getDefault().language
            voiceController.saveLanguage(language ?: "")
        }
        noteRepository.setLanguage(language ?: "")
        if (languages != null && languages.isNotEmpty()) {
            // Suspends until the screen collects the effect, so the state update below waits for
            // it too.
            effectChannel.send(EditorEffect.LanguagesAvailable)
        }
        val current = state.value
        val selected = PreferenceFlow(
            SettingsStore.get((voiceController.holder.value as AppContainer).application).dataStore.data, 15
        ).first()
        // The stored value is read again rather than reusing language; checkNotNull throws
        // IllegalStateException if the store still holds nothing, which ends this coroutine.
        _state.value = current.copy(languages = languages, language = checkNotNull(selected) as String)
    }

    // The saved notification sound, or the default one when none is saved or found
    suspend fun loadNotificationSound(): Sound? {
        val uri = PreferenceFlow(
            SettingsStore.get((voiceController.holder.value as AppContainer).application).dataStore.data, 12
        ).first() as String?
        val sound = ringtoneRepository.findSound(uri ?: "")
        if (sound != null) {
            return sound
        }
        return reminderRepository.getDefaultSound(true)
    }

    /**
     * Runs after saveNote, so scheduling uses the note with its saved id. Without a postponed
     * time, the note is scheduled again only when previousAlarmTime is set. A postponed time still
     * in the future is scheduled again, and in both postponed cases the postponed time is then
     * cleared in the state only; that cleared note isn't saved here.
     */
    suspend fun rescheduleIfNeeded() {
        val postponedTime = state.value.note.postponedTime
        if (postponedTime == null) {
            if (previousAlarmTime != null) {
                notificationRepository.schedule(state.value.note, false)
            }
            return
        }
        // Example: a postponement to a minute from now is scheduled again; one already in the past
        // is only cleared.
        if (postponedTime > System.currentTimeMillis()) {
            notificationRepository.schedule(state.value.note, false)
        }
        val note = state.value.note.copy(postponedTime = null)
        _state.value = state.value.copy(note = note)
    }

    /**
     * modifiedTime is set by mutating the note instance held by the state, not by copying it. The
     * id returned by save then goes into a copy, so later saves and scheduling use it.
     */
    suspend fun saveNote() {
        val note = state.value.note
        note.modifiedTime = System.currentTimeMillis()
        val id = alarmRepository.save(note)
        // The Long id is narrowed with toInt.
        _state.value = state.value.copy(note = note.copy(id = id.toInt()))
    }

    // Moves the alarm of a note repeated on some days to its next day
    suspend fun updateNextDate() {
        if (state.value.note.repetition is NoteRepetition.SomeDays) {
            if (state.value.note.alarmTime != null) {
                val note = state.value.note
                val time = note.alarmTime!!
                val repetition = note.repetition as NoteRepetition.SomeDays
                // Runs before saveNote so the stored note carries the next date rather than the
                // one already passed.
                note.alarmTime = TimeUtils.nextRepetitionTime(repetition.days, time)
            }
        }
    }

    /**
     * Playback is ended through the shared player's stopRequested flag, as in
     * UpdateNotificationMode and PlaySound.
     */
    override fun onCleared() {
        (speechController.holder.value as AppContainer).soundPlayer.stopRequested = true
        val container = noteRepository.holder.value as AppContainer
        if (container.speechHelper == null) {
            container.speechHelper = SpeechHelper(container.application)
        }
        val speechHelper = container.speechHelper!!
        // ?. skips the destroy when the helper has no recognizer.
        speechHelper.recognizer?.destroy()
        // The next editor builds a new helper instead of using the destroyed recognizer.
        container.speechHelper = null
    }

    /**
     * Runs on the caller's thread. Plain state edits take effect at once, while settings writes,
     * loading and saving run in coroutines and finish later. Every branch falls through to the
     * final write of the note into savedStateHandle, which therefore stores the note as it is
     * before those coroutines finish.
     */
    fun onEvent(event: EditorEvent) {
        when (event) {

            is EditorEvent.UpdateTitle -> {
                val note = state.value.note.copy(title = event.value)
                _state.value = state.value.copy(note = note)
            }

            is EditorEvent.UpdateDate -> {
                // Example: the picked value is 5 March at midnight and the alarm was 1 March
                // 08:30; the result is 5 March 08:30, with seconds and milliseconds taken from the
                // picked value. Without an alarm, the picked value is used as it is.
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = event.value
                val alarmTime = state.value.note.alarmTime
                if (alarmTime != null) {
                    // Keep the hour and minute already chosen
                    val oldTime = Calendar.getInstance()
                    oldTime.timeInMillis = alarmTime
                    val hour = oldTime.get(Calendar.HOUR_OF_DAY)
                    val minute = oldTime.get(Calendar.MINUTE)
                    calendar.set(Calendar.HOUR_OF_DAY, hour)
                    calendar.set(Calendar.MINUTE, minute)
                }
                val note = state.value.note.copy(alarmTime = calendar.timeInMillis)
                _state.value = state.value.copy(note = note)
            }

            is EditorEvent.UpdateTime -> {
                // With an alarm, its date, seconds and milliseconds stay. Without one, the time is
                // set on today with seconds cleared. Example: 22:15 with no alarm gives today at
                // 22:15:00.000, even if that time has already passed.
                val calendar = Calendar.getInstance()
                if (state.value.note.alarmTime != null) {
                    calendar.timeInMillis = state.value.note.alarmTime!!
                    calendar.set(Calendar.HOUR_OF_DAY, event.hour)
                    calendar.set(Calendar.MINUTE, event.minute)
                } else {
                    calendar.set(Calendar.HOUR_OF_DAY, event.hour)
                    calendar.set(Calendar.MINUTE, event.minute)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                }
                val note = state.value.note.copy(alarmTime = calendar.timeInMillis)
                _state.value = state.value.copy(note = note)
            }

            is EditorEvent.UpdateNotificationMode -> {
                (speechController.holder.value as AppContainer).soundPlayer.stopRequested = true
                val isNotification = event.isNotification
                // From Android 8 on, the sound of a notification isn't picked here
                val soundSelectable = if (isNotification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) false else true
                val note = state.value.note.copy(isNotification = isNotification)
                _state.value = state.value.copy(
                    note = note,
                    isPlayingSound = false,
                    soundSelectable = soundSelectable
                )
                // The mode is stored as a setting as well as on the note, without waiting for the
                // write.
                viewModelScope.launch(dispatchers.io) {
                    voiceController.saveNotificationMode(isNotification)
                }
            }

            is EditorEvent.UpdateRepetition -> {
                val note = state.value.note.copy(repetition = event.value)
                _state.value = state.value.copy(note = note)
            }

            is EditorEvent.UpdateVolume -> {
                val volume = event.value
                val note = state.value.note.copy(volume = volume)
                _state.value = state.value.copy(note = note)
                // As with the mode, the value is also written to settings in the background.
                viewModelScope.launch(dispatchers.io) {
                    voiceController.saveVolume(volume)
                }
            }

            is EditorEvent.UpdateVibration -> {
                val vibration = event.value
                val note = state.value.note.copy(vibration = vibration)
                _state.value = state.value.copy(note = note)
                viewModelScope.launch(dispatchers.io) {
                    voiceController.saveVibration(vibration)
                }
            }

            is EditorEvent.UpdateSound -> {
                // Only the sound field of the current mode changes; the other mode's sound stays.
                val isNotification = state.value.note.isNotification
                val sound = event.value
                if (isNotification) {
                    val note = state.value.note.copy(notificationSound = sound)
                    _state.value = state.value.copy(note = note)
                } else {
                    val note = state.value.note.copy(alarmSound = sound)
                    _state.value = state.value.copy(note = note)
                }
                viewModelScope.launch(dispatchers.io) {
                    voiceController.saveSound(isNotification, sound)
                }
            }

            is EditorEvent.ShowDialog -> {
                _state.value = state.value.copy(dialog = event.dialog)
            }

            is EditorEvent.SpeechResult -> {
                // Cancelling drops a result not yet applied, so only the newest text sets the
                // title; the title is replaced, not appended to.
                saveJob?.cancel()
                saveJob = viewModelScope.launch(dispatchers.io) {
                    val note = state.value.note.copy(title = event.text)
                    _state.value = state.value.copy(note = note)
                }
            }

            is EditorEvent.PlaySound -> {
                val isNotification = state.value.note.isNotification
                if (event.play) {
                    // The stream of the note's mode decides muting. If that stream is at zero and
                    // the player's volumeChecked is false, only VolumeMuted is sent and nothing
                    // plays. Once volumeChecked is true, playback goes ahead even when the stream
                    // is muted.
                    val manager = (speechController.holder.value as AppContainer).soundPlayer.context
                        .getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val holder = speechController.holder
                    val muted = if (isNotification) {
                        manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0
                    } else {
                        manager.getStreamVolume(AudioManager.STREAM_ALARM) == 0
                    }
                    if (muted && !(holder.value as AppContainer).soundPlayer.volumeChecked) {
                        viewModelScope.launch(dispatchers.io) {
                            effectChannel.send(EditorEffect.VolumeMuted(isNotification))
                        }
                    } else {
                        var uri = event.uri
                        if (uri.isEmpty()) {
                            // Without a given sound, play the one of the note
                            val sound = if (isNotification) {
                                state.value.note.notificationSound
                            } else {
                                state.value.note.alarmSound
                            }
                            // No sound, or a sound without a uri, leaves an empty uri for the
                            // player.
                            uri = if (sound != null) sound.uri ?: "" else ""
                        }
                        _state.value = state.value.copy(isPlayingSound = true)
                        // Alarms loop and notifications play once; the second callback clears
                        // isPlayingSound when the player calls it.
                        val loop = !state.value.note.isNotification
                        (holder.value as AppContainer).soundPlayer.play(
                            uri,
                            loop,
                            {},
                            { _state.value = state.value.copy(isPlayingSound = false) }
                        )
                    }
                } else {
                    (speechController.holder.value as AppContainer).soundPlayer.stopRequested = true
                    // The flag is cleared directly, without waiting for the player's callback.
                    _state.value = state.value.copy(isPlayingSound = false)
                }
            }

            EditorEvent.Close -> {
                // runBlocking holds the calling thread until voiceController.flush completes.
                runBlocking {
                    voiceController.flush()
                }
            }

            // The picker opens for alarms on any version, and for notifications only below Android
            // 8; otherwise the click does nothing, in line with soundSelectable.
            EditorEvent.SoundClicked -> {
                val isNotification = state.value.note.isNotification
                if (!isNotification) {
                    _state.value = state.value.copy(dialog = EditorDialog.SoundPicker)
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    _state.value = state.value.copy(dialog = EditorDialog.SoundPicker)
                }
            }

            EditorEvent.DeleteClicked -> {
                // Runs on viewModelScope's default dispatcher, not io; the state isn't changed
                // here.
                viewModelScope.launch {
                    noteId?.let { reminderRepository.delete(it) }
                }
            }

            is EditorEvent.ToggleListening -> {
                // On start, a new EditorSpeechListener tied to this view model replaces the
                // helper's listener each time. Recognition only starts when the helper isn't
                // already listening, so a second start only swaps the listener. The isListening
                // flag in the state isn't set by this branch.
                val start = event.start
                if (start) {
                    val listener = EditorSpeechListener(this, start)
                    val container = noteRepository.holder.value as AppContainer
                    if (container.speechHelper == null) {
                        container.speechHelper = SpeechHelper(container.application)
                    }
                    val speechHelper = container.speechHelper!!
                    speechHelper.listener = listener
                    val currentHelper = container.speechHelper!!
                    if (!currentHelper.isListening) {
                        currentHelper.isListening = true
                        currentHelper.status = "start"
                        // The !! throws if the helper has no recognizer.
                        val recognizer = currentHelper.recognizer!!
                        recognizer.startListening(currentHelper.intent)
                    }
                } else {
                    // Stopping clears both the state flag and the helper flag, cancels and stops
                    // the recognizer, then plays a short beep on the music stream.
                    _state.value = state.value.copy(isListening = false)
                    val container = noteRepository.holder.value as AppContainer
                    if (container.speechHelper == null) {
                        container.speechHelper = SpeechHelper(container.application)
                    }
                    val speechHelper = container.speechHelper!!
                    speechHelper.isListening = false
                    speechHelper.status = "stop"
                    val recognizer = speechHelper.recognizer!!
                    recognizer.cancel()
                    recognizer.stopListening()
                    ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP2)
                }
            }

            is EditorEvent.RestoreNote -> {
                viewModelScope.launch(dispatchers.io) {
                    // The whole note is replaced inside a coroutine, after onEvent has already
                    // written the previous note to savedStateHandle.
                    _state.value = state.value.copy(note = event.note)
                }
            }

            is EditorEvent.SaveClicked -> {
                val manager = (alarmController.holder.value as AppContainer).application
                    .getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val sdk = Build.VERSION.SDK_INT
                // On Android 12 exact alarms must be allowed before saving
                if (if (sdk >= Build.VERSION_CODES.S && sdk < Build.VERSION_CODES.TIRAMISU) !manager.canScheduleExactAlarms() else false) {
                    _state.value = state.value.copy(dialog = EditorDialog.ExactAlarmPermission)
                } else {
                    // PendingSave is shared; these fields are set before the coroutine starts and
                    // aren't reset here.
                    PendingSave.active = true
                    PendingSave.noteKey = state.value.note.key
                    viewModelScope.launch(dispatchers.io) {
                        // Order matters: the alarm moves first so saveNote stores the next date,
                        // and rescheduleIfNeeded schedules the note with the id saveNote put into
                        // the state.
                        updateNextDate()
                        saveNote()
                        rescheduleIfNeeded()
                    }
                }
            }

            EditorEvent.SaveConfirmed -> {
                // Same save as SaveClicked, skipping the exact-alarm check.
                PendingSave.active = true
                PendingSave.noteKey = state.value.note.key
                viewModelScope.launch(dispatchers.io) {
                    updateNextDate()
                    saveNote()
                    rescheduleIfNeeded()
                }
            }

            EditorEvent.ClearTime -> {
                // Clearing postponedTime as well sends the next save down the no-postponement path
                // of rescheduleIfNeeded.
                val note = state.value.note.copy(alarmTime = null, postponedTime = null)
                _state.value = state.value.copy(note = note)
            }

            is EditorEvent.LoadNote -> {
                viewModelScope.launch(dispatchers.io) {
                    // A null result leaves the current note in place.
                    reminderRepository.getNote(event.id)?.let {
                        _state.value = state.value.copy(note = it)
                    }
                }
            }

            is EditorEvent.SelectLanguage -> {
                val language = event.language
                // The choice goes to noteRepository and the state at once and to settings in the
                // background, so both change before the write finishes.
                noteRepository.setLanguage(language)
                viewModelScope.launch(dispatchers.io) {
                    voiceController.saveLanguage(language)
                }
                _state.value = state.value.copy(language = language)
            }
        }

        // Runs after every branch and stores the note as it is right now, which init later reads
        // back as initialNote.
        savedStateHandle["note"] = state.value.note
    }
}
