package app.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.b_2;

/**
 * Draws nothing and ignores alpha and color filters; opacity 0 is PixelFormat.UNKNOWN.
 */
public class ShadowDrawable extends Drawable implements b_2
{

    @Override
    public void draw(Canvas canvas)
    {
    }

    @Override
    public void setAlpha(int alpha)
    {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
    }

    @Override
    public int getOpacity()
    {
        return 0;
    }

}
