/*
 * Robolectric test that follows the voice settings from the main screen to the speech service. The
 * main activity starts the speech service, and its menu opens the voice setting screen. Speed,
 * pitch and the TTS audio type are changed, and the back item saves them to the "BIBLE"
 * preferences. Handing that result to the main activity starts the service again, and the test
 * checks the new rate and pitch on the last TextToSpeech instance.
 */
package com.jalbeza.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.SeekBar;

import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceSettingActivityTest {

    @After
    public void tearDown() {
        // The shadow remembers the last TextToSpeech instance statically, so it is cleared to keep
        // one test's engine from leaking into the next.
        ShadowTextToSpeech.reset();
    }

    @Test
    public void speedPitchAndAudioTypeAreStoredAndApplied() {
        Activity main = Robolectric.buildActivity(MainNewActivity.class).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Builds the service from the intent the main activity started during setup, with flags 0
        // and start id 1.
        ServiceController<SpeakPlayService> service = Robolectric.buildService(SpeakPlayService.class,
                shadowOf(main.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Runs tasks posted to the main looper so the service's startup work finishes before the
        // menu is used.
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(main).clickMenuItem(R.id.menu_audio_setting);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity voice = Robolectric.buildActivity(VoiceSettingActivity.class, open).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        SeekBar speed = voice.findViewById(R.id.sb_tts_speed);
        SeekBar pitch = voice.findViewById(R.id.sb_tts_pitch);
        // With empty preferences the speed bar starts at 50.
        assertEquals(50, speed.getProgress());
        assertEquals(View.VISIBLE, voice.findViewById(R.id.audioTypeLayout).getVisibility());
        assertEquals(View.GONE, voice.findViewById(R.id.realAudioLayout).getVisibility());
        speed.setProgress(75);
        pitch.setProgress(25);
        voice.findViewById(R.id.audioTypeTTS).performClick();
        // Leaving through the back item is what writes the three values checked below.
        shadowOf(voice).clickMenuItem(R.id.back);
        SharedPreferences pref = voice.getSharedPreferences("BIBLE", 0);
        assertEquals(75, pref.getInt("tts_speed", 0));
        assertEquals(25, pref.getInt("tts_pitch", 0));
        assertEquals(BibleConfig.AUDIO_TYPE_TTS, pref.getInt("audio_type", -1));

        // Back on the main screen speech is prepared again with the new rate (2x) and pitch (0.5x).
        shadowOf(main).receiveResult(open, shadowOf(voice).getResultCode(), null);
        // Sends the service the intent started after the result, on the same service instance,
        // with start id 2.
        service.withIntent(shadowOf(main.getApplication()).getNextStartedService()).startCommand(0, 2);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The speech parameters are read from the engine's private mParams bundle by reflection.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        service.destroy();
    }
}
