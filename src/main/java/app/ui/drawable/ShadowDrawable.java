/*
 * Provides a Drawable that meets both the framework contract and the androidx tint-aware interface
 * while painting nothing; its tint methods are the ones inherited from Drawable.
 */
package app.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.TintAwareDrawable;

/**
 * Draws nothing and ignores alpha and color filters; its opacity is unknown.
 */
public class ShadowDrawable extends Drawable implements TintAwareDrawable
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
        return PixelFormat.UNKNOWN;
    }

}
