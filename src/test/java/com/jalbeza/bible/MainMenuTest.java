/*
 * Tests the main screen's overflow menu and the network error shown at start-up. select opens an
 * item through the toolbar's Menu, runs the main looper, then returns the next intent the activity
 * started, or null if none was started. The first test checks each item's intent while Robolectric
 * starts intents without checking that any activity handles them. It then turns that check on and
 * registers only a browser for one web address, so the speech-settings item falls back to a toast
 * and the store item to the web page.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.MailTo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /** Taps the item as the toolbar's overflow menu does and returns the activity it started. */
    private static Intent select(Activity activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu();
        // performIdentifierAction runs the item's handler as a tap on it would, without showing
        // the popup.
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuItemsOpenMailPageAndSpeechSettings() throws Exception {
        Activity activity = MainNewActivityTest.launch();
        shadowOf(Looper.getMainLooper()).idle();
        // The full-screen item is hidden on the start screen.
        assertFalse(((Toolbar) activity.findViewById(R.id.toolBar)).getMenu().findItem(R.id.menu_full).isVisible());

        Intent mail = select(activity, R.id.menu_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // MailTo splits the mailto URI into its recipient and subject.
        MailTo mailTo = MailTo.parse(mail.getDataString());
        assertEquals("feedback@bibleapp.example", mailTo.getTo());
        assertEquals("[Android]Suggestions for Free Hebrew Bible", mailTo.getSubject());
        Intent page = select(activity, R.id.privacy_policy);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.bibleapp.example/bible/privacy_policy.html", page.getDataString());
        assertEquals("com.android.settings.TTS_SETTINGS", select(activity, R.id.menu_tts_setting).getAction());
        assertEquals("market://details?id=com.google.android.tts", select(activity, R.id.menu_google_tts_engine).getDataString());

        // Only a browser answers: no speech settings (toast with the path), no store (web page).
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only an intent equal to this one resolves to the browser.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertNull(select(activity, R.id.menu_tts_setting));
        assertTrue(ShadowToast.showedToast("Please switch to Google TTS engine: Settings > Voice input & output > Text-to-speech settings > Default Engine"));
        assertEquals(web.getDataString(), select(activity, R.id.menu_google_tts_engine).getDataString());
        // Neither fallback left a further started activity in the queue.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startWithoutServerShowsNetworkError() throws Exception {
        MainNewActivityTest.launch();
        String message = "network error, please check network!";
        // No server answers under test, so the app shows its network error. waitFor allows the
        // background request up to 20 s of real time.
        MainNewActivityTest.waitFor(20000, () -> ShadowToast.showedToast(message));
    }
}
