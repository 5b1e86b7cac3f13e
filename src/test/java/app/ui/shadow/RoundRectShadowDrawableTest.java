/*
 * Checks that RoundRectShadowDrawable pads itself for its shadow, insets the wrapped drawable and
 * paints the shadow before the content. Robolectric's legacy graphics mode records each canvas
 * call, so the test reads the drawn paths, rects and their paints from ShadowLegacyCanvas instead
 * of inspecting pixels.
 */
package app.ui.shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class RoundRectShadowDrawableTest {

    @Test
    public void drawsShadowAroundInsetContent() {
        ColorDrawable content = new ColorDrawable(Color.WHITE);
        RoundRectShadowDrawable drawable = new RoundRectShadowDrawable(RuntimeEnvironment.getApplication(), content, 8f, 4f, 4f);
        drawable.setBounds(0, 0, 100, 60);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888));
        drawable.draw(canvas);

        // Padding: 4 + 0.29 * 8 across, 1.5 * 4 + 0.29 * 8 down, rounded up.
        Rect padding = new Rect();
        assertTrue(drawable.getPadding(padding));
        // Across, 4 + 2.32 = 6.32 rounds up to 7; down, 6 + 2.32 = 8.32 rounds up to 9.
        assertEquals(new Rect(7, 9, 7, 9), padding);
        // The content is inset 4 across and 6 down, which is the padding without its 0.29 × 8
        // term.
        assertEquals(new Rect(4, 6, 96, 54), content.getBounds());
        // Four shaded corners and four shaded edges, then the content on top.
        ShadowLegacyCanvas shadowCanvas = Shadow.extract(canvas);
        assertEquals(4, shadowCanvas.getPathPaintHistoryCount());
        assertEquals(5, shadowCanvas.getRectPaintHistoryCount());
        // Each of the first four paths and rects is painted with a shader rather than a flat
        // colour.
        for (int i = 0; i < 4; i++) {
            assertNotNull(shadowCanvas.getDrawnPathPaint(i).getShader());
            assertNotNull(shadowCanvas.getDrawnRect(i).paint.getShader());
        }
        assertEquals(new RectF(4, 6, 96, 54), shadowCanvas.getLastDrawnRect().rect);

        // New bounds inset the content again on the next draw.
        drawable.setBounds(0, 0, 50, 50);
        drawable.draw(canvas);
        // 50 − 4 = 46 across and 50 − 6 = 44 down.
        assertEquals(new Rect(4, 6, 46, 44), content.getBounds());
    }
}
