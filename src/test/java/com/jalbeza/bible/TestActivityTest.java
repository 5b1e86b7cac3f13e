/*
 * Checks that TestActivity's buttons move a DownloadButton through its states. The arc is shown
 * spinning and then hidden, the progress text steps by ten percent per press and wraps to zero on
 * the eleventh press, and success hides the progress layer and shows the filled circle.
 * percentShown draws the progress layer onto a bitmap canvas and reads the first text drawn from
 * Robolectric's canvas shadow.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalbeza.audio.DownloadButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    /** The percentage the progress layer draws. */
    private static String percentShown(DownloadButton button) {
        assertEquals(View.VISIBLE, button.progressImageView.getVisibility());
        // The canvas is sized pix by pix to fit the button; the shadow records draw calls rather
        // than pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(button.pix, button.pix, Bitmap.Config.ARGB_8888));
        button.progressImageView.draw(canvas);
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnTextEvent(0).text;
    }

    @Test
    public void buttonsDriveTheDownloadButtonThroughSpinStopProgressAndSuccess() {
        Activity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        DownloadButton button = activity.findViewById(R.id.audioDownload);
        View arc = button.getChildAt(1);

        activity.findViewById(R.id.startButton).performClick();
        assertEquals(View.VISIBLE, arc.getVisibility());
        assertNotNull(arc.getAnimation());
        activity.findViewById(R.id.stopButton).performClick();
        assertEquals(View.GONE, arc.getVisibility());

        StringBuilder shown = new StringBuilder();
        // Eleven presses: ten reach 100% and the eleventh wraps to 0%.
        for (int i = 0; i < 11; i++) {
            activity.findViewById(R.id.progressButton).performClick();
            shown.append(percentShown(button)).append(' ');
        }
        assertEquals("10% 20% 30% 40% 50% 60% 70% 80% 90% 100% 0% ", shown.toString());

        activity.findViewById(R.id.sucessButton).performClick();
        assertEquals(View.GONE, button.progressImageView.getVisibility());
        assertEquals(View.VISIBLE, button.getChildAt(2).getVisibility()); // filled circle under the tick
    }
}
