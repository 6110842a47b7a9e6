/*
 * Wraps the platform SpeechRecognizer for single-utterance voice input and forwards its callbacks
 * to one AsrListener. The constructor creates the recognizer and a default free-form recognition
 * intent. It also sends an ordered broadcast for language details, whose reply reaches the
 * listener through LanguageDetailsChecker. Callers set a listener, may call setLanguage, then pair
 * startListening with stopListening. The lastState string, shared by these methods and the
 * callbacks, tells a user stop apart from a natural end of speech when deciding whether to beep.
 */
package com.pellania.reminder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

public class Asr {

    private final Context context;
    private final SpeechRecognizer recognizer;
    private Intent recognizerIntent;
    private boolean listening = false;
    private AsrListener listener;
    /**
     * Holds "start", "stop", "onEndOfSpeech" or "onResults"; only the NO_MATCH branch reads it.
     */
    private String lastState = "undefined";
    /**
     * Time of the last result passed to the listener; starting at 0 lets the first result through.
     */
    private long lastResultTime = 0;
    private int resultIntervalMs = 200;

    public Asr(Context context) {
        this.context = context;
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) {
                if (listener != null) {
                    listener.onReady();
                }
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float v) {
            }

            @Override
            public void onBufferReceived(byte[] bytes) {
            }

            @Override
            public void onEndOfSpeech() {
                if (listener != null) {
                    listener.onEndOfSpeech();
                }
                // A user stop is not overwritten, so a NO_MATCH error after stopListening, which
                // has already beeped, does not beep a second time.
                if (!lastState.equals("stop")) {
                    lastState = "onEndOfSpeech";
                }
                listening = false;
            }

            @Override
            public void onError(int errorCode) {
                if (listener != null) {
                    listener.onError(errorCode);
                }
                // NO_MATCH beeps and clears listening only right after a natural end of speech; in
                // any other state it only reaches onError.
                if (errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
                    if (lastState.equals("onEndOfSpeech")) {
                        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        toneG.startTone(ToneGenerator.TONE_PROP_BEEP2);
                        listening = false;
                    }
                }
                // Both timeouts end the session: beep, also report onEndOfSpeech, and clear
                // listening; other error codes only reach onError.
                if (errorCode == SpeechRecognizer.ERROR_NETWORK_TIMEOUT || errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                    toneG.startTone(ToneGenerator.TONE_PROP_BEEP2);
                    if (listener != null) {
                        listener.onEndOfSpeech();
                    }
                    listening = false;
                }
            }

            @Override
            public void onResults(Bundle bundle) {
                ArrayList<String> data = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                if (listener != null && data != null) {
                    // Throttles repeated deliveries: with a result delivered at 1000 ms, one at
                    // 1150 ms is dropped (150 is not over 200) and one at 1250 ms passes.
                    if (System.currentTimeMillis() - lastResultTime > resultIntervalMs) {
                        listener.onResult(data.get(0));
                        lastResultTime = System.currentTimeMillis();
                    }
                }

                lastState = "onResults";
            }

            @Override
            public void onPartialResults(Bundle bundle) {
            }

            @Override
            public void onEvent(int i, Bundle bundle) {
            }
        });

        // Default intent with no EXTRA_LANGUAGE; it is used until setLanguage replaces it.
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // Both silence thresholds are set to 500 ms so short pauses end the utterance quickly.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, Long.valueOf(500L));
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, Long.valueOf(500L));

        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        // The final result extras of this ordered broadcast go to a new LanguageDetailsChecker;
        // Activity.RESULT_OK is the initial result code.
        context.sendOrderedBroadcast(detailsIntent, null, new LanguageDetailsChecker(), null, Activity.RESULT_OK, null, null);
    }

    /**
     * Marks the stop before cancelling so onEndOfSpeech and NO_MATCH handling keep lastState at
     * "stop", then beeps to confirm.
     */
    public void stopListening() {
        listening = false;
        lastState = "stop";
        recognizer.cancel();
        recognizer.stopListening();

        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        toneG.startTone(ToneGenerator.TONE_PROP_BEEP2);
    }

    /**
     * True from startListening until stopListening, an end of speech, a timeout, or a NO_MATCH
     * right after end of speech.
     */
    public boolean isListening() {
        return listening;
    }

    public void destroy() {
        if (recognizer != null) recognizer.destroy();
    }

    public void startListening() {
        listening = true;
        lastState = "start";
        recognizer.startListening(recognizerIntent);
    }

    /**
     * Rebuilds the whole intent with the constructor's extras plus EXTRA_LANGUAGE; it takes effect
     * at the next startListening call.
     */
    public void setLanguage(String languageTag) {
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, Long.valueOf(500L));
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, Long.valueOf(500L));
    }

    public boolean isRecognitionAvailable() {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        return activities.size() != 0;
    }

    public void setListener(AsrListener listener) {
        this.listener = listener;
    }

    public class LanguageDetailsChecker extends BroadcastReceiver {

        private List<String> supportedLanguages;
        private String languagePreference;

        @Override
        public void onReceive(Context context, Intent intent) {

            // Passing true yields an empty bundle instead of null; absent keys leave the fields at
            // their previous values, null at first.
            Bundle results = getResultExtras(true);
            if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                languagePreference = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
            }
            if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                supportedLanguages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
            }
            // The listener field is read when the reply arrives, and it is called even when both
            // values are null.
            if (listener != null) {
                listener.onLanguageDetected(languagePreference, supportedLanguages);
            }
        }
    }

    public interface AsrListener {

        void onReady();

        void onResult(String string);

        void onLanguageDetected(String languagePreference, List<String> supportedLanguages);

        void onEndOfSpeech();

        void onError(int errorCode);
    }
}
