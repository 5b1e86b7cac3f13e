/*
 * Pairs a CardView with Material's circular-reveal widget interface, whose helper renders a reveal
 * around the view's normal drawing. draw and isOpaque check a reveal helper field. actualDraw and
 * actualIsOpaque give direct access to CardView's own drawing and opacity.
 */
package app.ui.reveal;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.cardview.widget.CardView;

import com.google.android.material.circularreveal.CircularRevealHelper;
import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * A {@link CardView} that implements {@link CircularRevealWidget}.
 */
public class CircularRevealCardView extends CardView implements CircularRevealWidget {
  protected CircularRevealCardView() {

    super(null,null);
  }

  private CircularRevealHelper revealHelper;

  @Override
  public void draw(Canvas canvas) {
    if (revealHelper != null) {
      throw null;
    }
    super.draw(canvas);
  }

  @Override
  public boolean isOpaque() {
    if (revealHelper != null) {
      throw null;
    }
    return super.isOpaque();
  }

  @Override
  public void buildCircularRevealCache() {
    throw null;
  }

  @Override
  public void destroyCircularRevealCache() {
    throw null;
  }

  @Override
  public RevealInfo getRevealInfo() {
    throw null;
  }

  @Override
  public void setRevealInfo(RevealInfo revealInfo) {
    throw null;
  }

  @Override
  public int getCircularRevealScrimColor() {
    throw null;
  }

  @Override
  public void setCircularRevealScrimColor(int color) {
    throw null;
  }

  @Override
  public void setCircularRevealOverlayDrawable(Drawable drawable) {
    throw null;
  }

  public Drawable getCircularRevealOverlayDrawable() {

    throw null;
  }

  /**
   * Calls CardView's draw directly instead of this class's override, so reveal code can paint the
   * plain card without re-entering draw.
   */
  @Override
  public void actualDraw(Canvas canvas) {
    super.draw(canvas);
  }

  /**
   * Likewise reports CardView's own opacity, bypassing the override above.
   */
  @Override
  public boolean actualIsOpaque() {
    return super.isOpaque();
  }

}
