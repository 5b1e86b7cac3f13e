/*
 * Tests that the translations chosen in BilingualSettingActivity decide which audio panels,
 * toolbar subtitle and page text the main screen shows. choose opens the settings from a given
 * menu item, sets the two boxes, leaves through the back menu item and hands the result to the
 * main screen. It then describes that screen in one string, so each step is a single assertion.
 * Both menu items used here lead to the same settings screen.
 */
package com.jalbeza.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.MainNewActivityTest;
import com.jalbeza.bible.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BilingualSettingActivityTest {
    Activity main;

    /** Opens the translation settings from the menu, sets both boxes, goes back; tells what the main screen shows. */
    String choose(int menuId, boolean english, boolean french) {
        shadowOf(main).clickMenuItem(menuId);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity setting = Robolectric.buildActivity(BilingualSettingActivity.class, open).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        CheckBox en = setting.findViewById(R.id.cb_english);
        CheckBox fr = setting.findViewById(R.id.cb_french);
        // Clicks a box only when it differs from the wanted state, so the outcome does not depend
        // on how the screen starts.
        if (en.isChecked() != english) en.performClick();
        if (fr.isChecked() != french) fr.performClick();
        shadowOf(setting).clickMenuItem(R.id.back);
        shadowOf(main).receiveResult(open, shadowOf(setting).getResultCode(), null);
        // Each return starts a service request with the action init, taken here from the queue.
        assertEquals("init", shadowOf(main.getApplication()).getNextStartedService().getAction());

        StringBuilder shown = new StringBuilder();
        ViewGroup panels = main.findViewById(R.id.audioLayout);
        for (int i = 0; i < panels.getChildCount(); i++) {
            shown.append(panels.getChildAt(i).getTag()).append(' ');
        }
        String page = MainNewActivityTest.page(main);
        // The subtitle reads null when neither translation is chosen.
        return shown + "| " + ((Toolbar) main.findViewById(R.id.toolBar)).getSubtitle()
                + " | English " + page.contains("bc='JPS_ENGLISH'") + " | French " + page.contains("bc='JPS_FRENCH'");
    }

    @Test
    public void chosenTranslationsShowWithTheirPanels() {
        main = Robolectric.buildActivity(MainNewActivity.class).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Takes the service request made at launch off the queue, so the check in choose sees only
        // the request made by each return.
        shadowOf(main.getApplication()).getNextStartedService();
        shadowOf(Looper.getMainLooper()).idle();

        // With both boxes unchecked, only the Tanakh panel and the settings panel remain, and
        // neither translation appears on the page.
        assertEquals("audio_view_TANAKH AudioSettingView | null | English false | French false",
                choose(R.id.navigation_audio, false, false));
        assertEquals("audio_view_TANAKH audio_view_JPS_FRENCH AudioSettingView | La Genèse | English false | French true",
                choose(R.id.menu_bible_setting, false, true));
        assertEquals("audio_view_TANAKH audio_view_JPS_ENGLISH audio_view_JPS_FRENCH AudioSettingView | Genesis | English true | French true",
                choose(R.id.navigation_audio, true, true));
    }
}
