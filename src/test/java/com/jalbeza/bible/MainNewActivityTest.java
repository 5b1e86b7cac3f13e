/*
 * Holds the helpers the other test classes share, plus a test of the start screen. launch starts
 * the manifest's launcher activity through the full setup lifecycle and resets two pieces of
 * process-wide state, which is why the other tests call it instead of building MainNewActivity
 * directly. waitFor lets background threads finish by alternating real sleeps with runs of the
 * main looper. page returns the HTML last loaded into the verse WebView, and pageText strips it
 * down to visible text. startsOnGenesisOne prints the start screen, then checks its title,
 * subtitle, page content, the audio panels' tags and types, and the book catalog.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioView;
import com.jalbeza.setting.BibleConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainNewActivityTest {

    /** Starts the app from the manifest's launcher intent, as the start command does. */
    static Activity launch() throws Exception {
        // LocalBroadcastManager is a static singleton: earlier tests' screens would still receive.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the merged manifest, and its class is then loaded by
        // name from the intent's component.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, postCreate, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // The app's crash handler ends the process; tests keep the default one.
        Thread.setDefaultUncaughtExceptionHandler(null);
        return activity;
    }

    /** Runs the main looper until work of other threads meets the condition; fails after timeoutMs. */
    public static void waitFor(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        // The loop body always runs at least once: a 20 ms real sleep lets other threads post
        // work, then the main looper runs it. A 5000 ms timeout allows at most about 250 rounds.
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
        // Turns a timeout into a test failure.
        assertTrue(condition.getAsBoolean());
    }

    /** The HTML of the verse page the app loaded last. */
    public static String page(Activity activity) {
        // Reads the data of the last loadDataWithBaseURL call; javascript: URLs sent with loadUrl
        // do not replace it.
        return shadowOf((WebView) activity.findViewById(R.id.verse_web_view)).getLastLoadDataWithBaseURL().data;
    }

    static String pageText(Activity activity) {
        // Style and script blocks are removed first, including multi-line ones through (?s). Then
        // each tag and each &nbsp; becomes a space and whitespace runs collapse, so
        // "<p><span>1</span>In</p>" gives "1 In".
        return page(activity).replaceAll("(?s)<style.*?</style>|<script.*?</script>", "")
                .replaceAll("<[^>]+>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
    }

    @Test
    public void startsOnGenesisOne() throws Exception {
        Activity activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        ViewGroup panels = activity.findViewById(R.id.audioLayout);
        StringBuilder labels = new StringBuilder();
        // Only AudioView children add a label, and the other children of the layout are skipped.
        for (int i = 0; i < panels.getChildCount(); i++) {
            if (panels.getChildAt(i) instanceof AudioView) {
                labels.append(((TextView) panels.getChildAt(i).findViewById(R.id.music_label)).getText()).append(" | ");
            }
        }
        // Printed to the test log for reading; nothing is asserted on it.
        System.out.println("Title:    " + toolbar.getTitle() + "\nSubtitle: " + toolbar.getSubtitle()
                + "\nPage:     " + pageText(activity) + "\nAudio:    " + labels);

        assertTrue(activity instanceof MainNewActivity);
        assertEquals("\u05d1\u05bc\u05b0\u05e8\u05b5\u05d0\u05e9\u05c1\u05b4\u05d9\u05ea 1", toolbar.getTitle().toString());
        assertEquals("Genesis", toolbar.getSubtitle().toString());
        String page = page(activity);
        assertTrue(page.contains("dir=\"rtl\""));
        // bc names the version of each row, and verse 5 has both a Hebrew and a French row.
        assertTrue(page.contains("bc='TANAKH'><span>5</span>"));
        assertTrue(page.contains("In the beginning God created the heaven and the earth."));
        assertTrue(page.contains("Au commencement"));
        assertTrue(page.contains("bc='JPS_FRENCH'><span>5</span>"));

        String[] codes = {"TANAKH", "JPS_ENGLISH", "JPS_FRENCH"};
        // The first three panels, in order: the original text has recorded audio, and both
        // translations use text-to-speech.
        int[] types = {BibleConfig.AUDIO_TYPE_REAL, BibleConfig.AUDIO_TYPE_TTS, BibleConfig.AUDIO_TYPE_TTS};
        for (int i = 0; i < codes.length; i++) {
            AudioView panel = (AudioView) panels.getChildAt(i);
            assertEquals("audio_view_" + codes[i], panel.getTag());
            assertEquals(types[i], panel.getAudioType());
        }

        ExpandableListView catalog = activity.findViewById(R.id.menu_list);
        assertEquals(3, catalog.getExpandableListAdapter().getGroupCount());
        // Across the three groups, the catalog holds 39 books.
        assertEquals(39, catalog.getExpandableListAdapter().getChildrenCount(0)
                + catalog.getExpandableListAdapter().getChildrenCount(1) + catalog.getExpandableListAdapter().getChildrenCount(2));
    }
}
