/*
 * Tests text-to-speech reading of a translation through SpeakPlayService, which the system never
 * starts under Robolectric. Each request the screen sends is taken from the started-services queue
 * by next() and handed to the service by run(), so the test fixes the order in which speaking,
 * finishing and stopping happen. One test covers reading verse by verse with page scrolling into
 * the next chapter, stopping mid-verse, and repeat from a French verse. The other checks that a
 * speak request made before the engine is ready is spoken once it is. Static state of the
 * broadcast manager, service, player and speech shadow is reset around each test.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.SpeakPlayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeakVerseTest {
    Activity activity;
    SpeakPlayService service;

    /** LocalBroadcastManager is a static singleton: receivers of earlier tests' screens would answer too. */
    @Before
    @After
    public void reset() {
        // Clearing the singleton's field makes the next getInstance create a fresh manager without
        // the receivers of earlier screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        SpeakPlayService.isSpeaking = false;
        AudioPlayer.getInstance().playerStatus = AudioPlayer.STATUS_IDLE;
        AudioPlayer.getInstance().repeatMode = 0;
        ShadowTextToSpeech.reset();
    }

    /** Lets the engine finish what it speaks (the main looper runs) and takes the next request. */
    Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    /** Hands a request to the service; the engine's verse is finished only by the next next(). */
    void run(Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    String scrolled() {
        return shadowOf((WebView) activity.findViewById(R.id.verse_web_view)).getLastLoadedUrl();
    }

    @Test
    public void speaksTranslationVerseByVerse() throws Exception {
        // Set before launch, so that chapter audio counts as playing; the assertions below show
        // that speaking pauses it.
        AudioPlayer.getInstance().playerStatus = AudioPlayer.STATUS_PLAYING; // chapter audio plays
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        activity = MainNewActivityTest.launch();
        // The request queued at launch builds and starts the service, and onInit with SUCCESS then
        // stands in for the engine becoming ready.
        ServiceController<SpeakPlayService> controller = Robolectric.buildService(SpeakPlayService.class, next()).create().startCommand(0, 1);
        service = controller.get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        View english = activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_JPS_ENGLISH");
        english.findViewById(R.id.audioPlay).performClick();
        // Rows: Hebrew, English, French per verse; Genesis 1 has 5 verses, then Genesis 2 follows.
        for (int row : new int[]{1, 4, 7, 10, 13, 1}) {
            // Rows step by 3 because each verse has three rows and English is the second: 1, 4, 7,
            // 10 and 13 are verses 1 to 5, then row 1 belongs to the next chapter.
            Intent speak = next();
            // Each verse is scrolled to before its request reaches the service.
            assertEquals("javascript:scrollToRow(" + row + ")", scrolled());
            run(speak);
        }
        assertTrue(AudioPlayer.getInstance().isPaused());
        assertEquals("Pause", ((TextView) english.findViewById(R.id.audioPlay)).getText());
        assertTrue(((Toolbar) activity.findViewById(R.id.toolBar)).getTitle().toString().endsWith(" 2"));
        // Six requests were run, one per row listed, so six texts were spoken, all in lower case.
        assertEquals(6, tts.getSpokenTextList().size());
        assertEquals("in the beginning god created the heaven and the earth.", tts.getSpokenTextList().get(0));
        assertEquals("and the heaven and the earth were finished, and all the host of them.", tts.getLastSpokenText());
        assertEquals(Locale.US, tts.getCurrentLanguage());

        // Stop while verse 2 is being spoken: nothing follows it.
        Intent speak = next();
        english.findViewById(R.id.audioStop).performClick();
        // The stop is queued behind the pending speak, and the two are run in that order.
        Intent stop = next();
        run(speak);
        run(stop);
        // Nothing follows the stop, so the seventh spoken text is the last.
        assertNull(next());
        assertEquals(7, tts.getSpokenTextList().size());
        assertTrue(tts.isStopped());
        assertEquals("Play", ((TextView) english.findViewById(R.id.audioPlay)).getText());

        // With repeat on, the French verse selected last on the page is followed by the chapter's first.
        activity.findViewById(R.id.btn_repeat).performClick();
        VerseManager verses = ((MainNewActivity) activity).getVerseManager();
        verses.selectRow(8);
        verses.clickPlay("8");
        // Each run(next()) speaks one verse; the first is the French verse of row 8.
        run(next());
        assertEquals(Locale.FRANCE, tts.getCurrentLanguage());
        assertTrue(tts.getLastSpokenText().startsWith("dieu bénit le septième jour"));
        run(next());
        // With repeat on, the next request goes back to row 2, the French row of the chapter's
        // first verse.
        assertEquals("javascript:scrollToRow(2)", scrolled());
        assertTrue(tts.getLastSpokenText().startsWith("ainsi furent terminés"));
        assertTrue(((Toolbar) activity.findViewById(R.id.toolBar)).getTitle().toString().endsWith(" 2"));
        controller.destroy();
    }

    @Test
    public void aVerseAskedForBeforeTheEngineIsReadyIsSpokenOnceItIs() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        activity = MainNewActivityTest.launch();
        next(); // the start's init is left out: the service begins with a speak
        activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_JPS_ENGLISH").findViewById(R.id.audioPlay).performClick();
        Intent speak = next();
        service = Robolectric.buildService(SpeakPlayService.class, speak).create().startCommand(0, 1).get();
        // Drains the looper and drops whatever request the start produced, before the engine
        // reports that it is ready.
        next();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("speak", next().getAction()); // verse 1 was spoken and finished, verse 2 follows
    }
}
