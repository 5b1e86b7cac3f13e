/*
 * Started service that reads verses aloud with the platform TextToSpeech engine, driven by the
 * intent actions init, speak, stop and close. The engine is created lazily on the first init or
 * speak, and a verse asked for before its onInit waits in waitingVerse. When an utterance
 * finishes, a local broadcast with status onSpeakVerseFinished, the utterance id and the current
 * bibleCode tells listeners, but only while isSpeaking is true. Rate and pitch come from shared
 * preferences before each verse, so changed settings apply from the next one.
 */
package com.jalbeza.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.util.Util;

import java.util.HashMap;
import java.util.Locale;

public class SpeakPlayService extends Service  {
    /**
     * Static, so other classes can read it: speak sets it, and stop and close clear it.
     */
    public static boolean isSpeaking;
    /**
     * Taken from the latest speak intent and echoed in each finished broadcast.
     */
    String bibleCode;
    TextToSpeech textToSpeech;
    /**
     * The engine drops what it is given before its onInit, so a verse asked for earlier waits
     * here and is spoken then.
     */
    boolean ttsReady;
    /**
     * Holds {text, id, locale} of the verse asked for before the engine was ready; a later request
     * overwrites it.
     */
    Object[] waitingVerse;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    void onSpeakVerseFinished(String utteranceId) {
        // A completion arriving after stop or close finds isSpeaking false and sends nothing.
        if(!isSpeaking)
            return;
        Intent intent = new Intent();
        intent.setAction("com.jalbeza.audio");
        intent.putExtra("status", "onSpeakVerseFinished");
        intent.putExtra("utteranceId", utteranceId);
        intent.putExtra("bibleCode", bibleCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are ignored, and an unknown action falls through the switch.
        if(intent!=null&&intent.getAction()!=null){
            switch (intent.getAction()){
                case "init":
                    // Creates the engine if needed and applies the stored rate and pitch.
                    setSpeedAndPitch();
                    break;
                case "speak":
                    String verse = intent.getStringExtra("verse");
                    String utteranceId = intent.getStringExtra("utteranceId");
                    bibleCode = intent.getStringExtra("bibleCode");
                    speak(verse, utteranceId, (Locale) intent.getSerializableExtra("locale"));
                    break;
                case "stop":
                    stop();
                    break;
                case "close":
                    close();
                    break;
            }
        }
        // If the process is killed, the system does not recreate this service.
        return START_NOT_STICKY;
    }

    /**
     * Unlike stop, this also shuts the engine down and clears ttsReady, so the next speak creates
     * a new engine and waits for its onInit again.
     */
    public void close() {
        isSpeaking=false;
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
            ttsReady = false;
        }
    }

    /**
     * Creation is asynchronous: onInit runs later and reaches the engine through the textToSpeech
     * field.
     */
    public void initTTS() {
        if (textToSpeech == null) {
            final SpeakPlayService service = this;
            textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        Locale locale;
                        Object localeName = Util.getBuildConfigValue("LOCALE");
                        if (localeName == null) {
                            locale = Locale.ENGLISH;
                        } else {
                            // LOCALE is either "lang" or "lang-COUNTRY"
                            String[] parts = localeName.toString().split("-");
                            // Example: "pt-BR" gives Locale("pt", "BR"), while "en" gives
                            // Locale("en").
                            if (parts.length < 2) locale = new Locale(localeName.toString());
                            else locale = new Locale(parts[0], parts[1]);
                        }


                        int result = textToSpeech.setLanguage(locale);
                        // Only language or language-and-country availability counts as success;
                        // any other result sends an onAudioError broadcast.
                        if (result == TextToSpeech.LANG_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {

                            setSpeedAndPitch();
                            // Both listener types route completions to onSpeakVerseFinished; the
                            // progress listener needs API 15.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                    @Override
                                    public void onStart(String utteranceId) {

                                    }

                                    @Override
                                    public void onDone(String utteranceId) {
                                        onSpeakVerseFinished(utteranceId);
                                    }

                                    @Override
                                    public void onError(String utteranceId) {

                                    }
                                });
                            } else {
                                textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                                    @Override
                                    public void onUtteranceCompleted(String utteranceId) {
                                        onSpeakVerseFinished(utteranceId);
                                    }
                                });
                            }
                        } else {
                            Intent intent = new Intent();
                            intent.setAction("com.jalbeza.audio");
                            intent.putExtra("status", "onAudioError");
                            intent.putExtra("errorMessage", "TextToSpeech not available!");
                            LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                        }
                        // Set even when the language failed, so later speak calls still reach the
                        // engine.
                        ttsReady = true;
                        // A stop before this drops the waiting verse.
                        if (waitingVerse != null && isSpeaking) {
                            speak((String) waitingVerse[0], (String) waitingVerse[1], (Locale) waitingVerse[2]);
                        }
                        waitingVerse = null;
                    }
                }
            });
        }
    }

    public void setLocale(Locale locale) {
        // Does nothing without an engine or a locale.
        if (textToSpeech != null && locale != null) {
            textToSpeech.setLanguage(locale);
        }
    }

    public void setSpeedAndPitch() {
        if (textToSpeech == null) {
            initTTS();
        }

        // Preference values 0..100 map to a factor around 1.0 (50 means normal)
        SharedPreferences pref = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        int speed = pref.getInt("tts_speed", 0);
        float speechRate = 1.0f;
        // Example: speed 25 gives 0.5, 75 gives 2.0 and 100 gives 3.0, while 0 (unset) and 50 keep
        // 1.0.
        if (speed > 0 && speed < 50) {
            speechRate = speed * 1.0f / 50;
        } else if (speed > 50 && speed <= 100) {
            speechRate = (speed - 25.0f) / 25;
        }

        int pitch = pref.getInt("tts_pitch", 0);
        float speechPitch = 1.0f;
        // Example: pitch 25 gives 0.5 and 100 gives 2.0, while 0 (unset) keeps 1.0.
        if (pitch > 0 && pitch <= 100) {
            speechPitch = pitch * 1.0f / 50;
        }

        // When initTTS has just created the engine these setters run before onInit; onInit calls
        // this method again after setting the language.
        textToSpeech.setPitch(speechPitch);
        textToSpeech.setSpeechRate(speechRate);
    }

    public void speak(String text, String id, Locale locale) {
        if (textToSpeech == null) {
            initTTS();
        }
        // Until onInit, the verse is parked and isSpeaking is set so onInit will speak it.
        if (!ttsReady) {
            waitingVerse = new Object[]{text, id, locale};
            isSpeaking=true;
            return;
        }

        // A null locale falls back to Locale.US.
        setLocale(locale != null ? locale : Locale.US);
        setSpeedAndPitch();
        isSpeaking=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle params = null;
            if (id != null) {
                params = new Bundle();
                params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
            }

            // QUEUE_FLUSH drops anything still being spoken, so only the newest verse is heard.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, id);

        } else {
            HashMap<String, String> map = null;
            if (id != null) {
                map = new HashMap<String, String>();
                // Below LOLLIPOP the id can only be passed in this map.
                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
            }

            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, map);

        }

    }

    /**
     * The engine stays ready for the next speak; a parked verse is not spoken, since onInit finds
     * isSpeaking false.
     */
    public void stop() {
        isSpeaking=false;
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
    }

}
