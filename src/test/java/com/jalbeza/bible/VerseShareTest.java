/*
 * Checks that sharing from the main page starts a chooser that wraps a plain-text send intent; the
 * chooser title carries the verse reference, and the shared text adds the verse after a space and
 * a newline.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerseShareTest {

    @Test
    public void sharesTheVerseWithItsPlace() throws Exception {
        MainNewActivity main = (MainNewActivity) MainNewActivityTest.launch();
        // Row "2" is the French row of verse 1, as the reference in the title shows.
        main.getVerseManager().clickShare("2");

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share verse:La Gen\u00e8se 1:1", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("La Gen\u00e8se 1:1 \nAu commencement, Dieu cr\u00e9a le ciel et la terre.", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
