/*
 * Wraps a content drawable and paints a soft shadow around it: four gradient-filled quarter-ring
 * corners plus straight edge strips, all drawn before the content. setShadowSize rounds both sizes
 * down to even integers and marks the geometry dirty. The next draw then insets the bounds,
 * resizes the wrapped drawable and rebuilds the corner path and shaders in buildComponents.
 * drawShadow places each corner by translating, scaling and rotating the canvas. getPadding
 * reports insets from the static padding helpers, which add corner room when addPaddingForCorners
 * is set.
 */
package app.ui.shadow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.appcompat.graphics.drawable.DrawableWrapper;
import androidx.core.content.ContextCompat;

import com.google.android.material.R;

public class RoundRectShadowDrawable extends DrawableWrapper {

  /**
   * Used for corner padding: (1 - COS_45) * radius, about 0.293 * radius, is how far the arc's
   * 45-degree point sits inside the square corner along each axis.
   */
  static final double COS_45 = Math.cos(Math.toRadians(45));

  /**
   * Set by size and bounds changes and cleared by draw, so the geometry is rebuilt lazily, at most
   * once per draw.
   */
  private boolean dirty = true;

  final Paint cornerPaint;

  final Paint edgePaint;

  /**
   * Width of the gradient ring: rawShadowSize * 1.5, rounded; a raw size of 4 gives 6.
   */
  float shadowOffset;

  /**
   * Largest shadow size; updateBounds uses it as the horizontal inset and 1.5 times it as the
   * vertical inset.
   */
  float shadowSize;

  float rawShadowSize;

  Path cornerPath;

  /**
   * Rounded to whole pixels in the constructor.
   */
  float cornerRadius;

  private float rotation;

  private boolean addPaddingForCorners = true;

  private boolean shadowSizeClamped = false;

  float shadowPaddingSize;
    private final int startColor;
    private final int midColor;
    private final int endColor;
    /**
     * Content area after insetting; drawShadow measures from it, and the wrapped drawable gets its
     * truncated integer form.
     */
    final RectF boundsRect;

  public RoundRectShadowDrawable(
      Context context,
      Drawable content,
      float cornerRadius,
      float rawShadowSize,
      float shadowSize) {
    super(content);
    // Stops of the shadow gradients: start lies at the inner edge of the ring, end at the outer
    // edge.
    startColor = ContextCompat.getColor(context, R.color.design_fab_shadow_start_color);
    midColor = ContextCompat.getColor(context, R.color.design_fab_shadow_mid_color);
    endColor = ContextCompat.getColor(context, R.color.design_fab_shadow_end_color);

    cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    cornerPaint.setStyle(Paint.Style.FILL);
    this.cornerRadius = Math.round(cornerRadius);
    boundsRect = new RectF();
    // Edge strips share the corner paint's fill style and dither flag but draw without
    // anti-aliasing.
    edgePaint = new Paint(cornerPaint);
    edgePaint.setAntiAlias(false);
    // Runs the even rounding, clamping and offset on the initial sizes; if both round to 0, it
    // returns early and the offset stays 0.
    setShadowSize(rawShadowSize, shadowSize);
  }

  /**
   * Bounds 0,0,100,60 with shadowSize 4 give boundsRect 4,6,96,54, and the wrapped drawable gets
   * those values truncated to int.
   */
  private void updateBounds(Rect bounds) {
    float padding = shadowSize * 1.5f;
    boundsRect.set(bounds.left + shadowSize, bounds.top + padding,
      bounds.right - shadowSize, bounds.bottom - padding);
    getWrappedDrawable().setBounds((int) boundsRect.left, (int) boundsRect.top,
      (int) boundsRect.right, (int) boundsRect.bottom);
    buildComponents();
  }

  private void buildComponents() {
    // Each corner's gradient hanging out in to the center. Since the gradient maps from 0 to
    // 1 along it's radius, the light -> dark percentage is inverted such that the inner radius
    // represents the 1 and where it transitions from 0 -> 1 is the radius on which we draw the
    // first outline.
    float cornerRadius = this.cornerRadius;
    // The inner square is centred on the origin, the corner's arc centre; outerBounds grows it by
    // shadowOffset, so radius 8 and offset 6 give a ring from radius 8 to 14.
    RectF innerBounds = new RectF(-cornerRadius, -cornerRadius, cornerRadius, cornerRadius);
    RectF outerBounds = new RectF(innerBounds);
    outerBounds.inset(-shadowOffset, -shadowOffset);

    if (cornerPath == null) {
      cornerPath = new Path();
    } else {
      cornerPath.reset();
    }
    cornerPath.setFillType(Path.FillType.EVEN_ODD);
    // Traces the top-left quarter ring: out along the x-axis, around the outer arc to the top,
    // back in, and along the inner arc to the start.
    cornerPath.moveTo(-this.cornerRadius, 0F);
    // Top left
    cornerPath.rLineTo(-shadowOffset, 0F);
    // outer arc, top left
    cornerPath.arcTo(outerBounds, 180F, 90F, false);
    // inner arc, top left
    cornerPath.arcTo(innerBounds, 270F, -90F, false);
    cornerPath.close();

    // outerBounds.top equals -(cornerRadius + shadowOffset), so this is the ring's outer radius.
    float outerRadius = -outerBounds.top;

    // With radius and offset both 0 there is no ring, and the corner shader is left as it was.
    if (outerRadius > 0F) {
      // Transparent inside the corner radius, then start, mid and end across the ring; radius 8
      // with outer radius 14 puts stops at about 0.571 and 0.786.
      float startRatio = cornerRadius / outerRadius;
      cornerPaint.setShader(
        new RadialGradient(
          0,
          0,
          outerRadius,
          new int[] {
            0,
            startColor,
            midColor,
            endColor
          },
          new float[] {0F, startRatio, startRatio + (1F - startRatio) / 2F, 1F},
          Shader.TileMode.CLAMP));
    }

    // Edges are linear gradient along straight path.
    edgePaint.setShader(
      new LinearGradient(
        0,
        innerBounds.top,
        0,
        outerBounds.top,
        new int[] {
          startColor,
          midColor,
          endColor
        },
        new float[] {0f, .5f, 1f},
        Shader.TileMode.CLAMP));
    edgePaint.setAntiAlias(false);
  }

  /**
   * Max size 4 and radius 8 with corner padding give 6 + 0.293 * 8, about 8.34, which getPadding
   * rounds up to 9.
   */
  public static float calculateVerticalPadding(
      float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
    if (addPaddingForCorners) {
      return (float) (maxShadowSize * 1.5f + (1 - COS_45) * cornerRadius);
    } else {
      return maxShadowSize * 1.5f;
    }
  }

  /**
   * Like the vertical padding but without the 1.5 factor: max size 4 and radius 8 give about 6.34,
   * or 7 after rounding up.
   */
  public static float calculateHorizontalPadding(
      float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
    if (addPaddingForCorners) {
      return (float) (maxShadowSize + (1 - COS_45) * cornerRadius);
    } else {
      return maxShadowSize;
    }
  }

  @Override
  public void draw(Canvas canvas) {
    // Geometry is rebuilt here rather than in onBoundsChange, so several size or bounds changes
    // before a draw cost one rebuild.
    if (dirty) {
      updateBounds(getBounds());
      dirty = false;
    }
    // The shadow is drawn first so the wrapped content paints over it.
    drawShadow(canvas);
    super.draw(canvas);
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    // Only marks dirty; the wrapped drawable keeps its old bounds until the next draw.
    dirty = true;
  }

  public float getRawShadowSize() {
    return rawShadowSize;
  }

  public void setRawShadowSize(float shadowSize) {
    // Keeps the current max size, so the new raw size is clamped to it.
    setShadowSize(shadowSize, this.shadowSize);
  }

  public void setShadowSize(float rawShadowSize, float shadowSize) {
    // Negative sizes are rejected before rounding; raw 5.6 and max 3 become 6 and 2, so raw is
    // clamped to 2.
    if (rawShadowSize < 0F || shadowSize < 0F) {
      throw new IllegalArgumentException("invalid shadow size");
    }
    rawShadowSize = toEven(rawShadowSize);
    shadowSize = toEven(shadowSize);
    if (rawShadowSize > shadowSize) {
      if (!shadowSizeClamped) {
        shadowSizeClamped = true;
      }
      rawShadowSize = shadowSize;
    }
    // Unchanged sizes skip invalidation and the geometry rebuild.
    if (this.rawShadowSize == rawShadowSize && this.shadowSize == shadowSize) {
      return;
    }
    this.rawShadowSize = rawShadowSize;
    this.shadowSize = shadowSize;
    shadowOffset = Math.round(rawShadowSize * 1.5f);
    shadowPaddingSize = shadowSize;
    dirty = true;
    invalidateSelf();
  }

  /**
   * Changes only what getPadding reports; the drawn shadow does not depend on it.
   */
  public void setAddPaddingForCorners(boolean addPaddingForCorners) {
    this.addPaddingForCorners = addPaddingForCorners;
    invalidateSelf();
  }

  @Override
  public void setAlpha(int alpha) {
    // The superclass passes alpha on to the wrapped drawable; both shadow paints get it too.
    super.setAlpha(alpha);
    cornerPaint.setAlpha(alpha);
    edgePaint.setAlpha(alpha);
  }

  /**
   * Rounds to the nearest int, then lowers odd results by one: 3.4 gives 2 and 4.6 gives 4.
   */
  private static int toEven(float value) {
    int i = Math.round(value);
    return i % 2 == 1 ? i - 1 : i;
  }

  @Override
  public boolean getPadding(Rect padding) {
    // Padding depends on the max shadowSize, not the raw size, so it stays the same when only the
    // raw size changes.
    int vOffset =
      (int)
        Math.ceil(
          RoundRectShadowDrawable.calculateVerticalPadding(
            shadowSize, cornerRadius, addPaddingForCorners));
    int hOffset =
      (int)
        Math.ceil(
          RoundRectShadowDrawable.calculateHorizontalPadding(
            shadowSize, cornerRadius, addPaddingForCorners));
    // The same inset applies on both sides of each axis.
    padding.set(hOffset, vOffset, hOffset, vOffset);
    return true;
  }

  private void drawShadow(Canvas canvas) {
    // Every transform below is undone at the end, so the rotation and scaling never reach the
    // content drawn afterward.
    int checkpoint = canvas.save();
    canvas.rotate(rotation, boundsRect.centerX(), boundsRect.centerY());
    // Outer edge of the ring in corner-local space, one radius plus the offset above the arc
    // centre.
    float edgeShadowTop = -cornerRadius - shadowOffset;
    // Strips are skipped when a side is no longer than two radii, because the corners already meet
    // there.
    boolean drawHorizontalEdges = boundsRect.width() - 2 * cornerRadius > 0;
    boolean drawVerticalEdges = boundsRect.height() - 2 * cornerRadius > 0;

    // With radius 8 and raw size 4, horizontalScale is 0.8 and topScale is about 0.727.
    // bottomScale is 1 whenever the radius is nonzero.
    float horizontalScale = cornerRadius / (cornerRadius + rawShadowSize - rawShadowSize * .5f);
    // The ring is squeezed most vertically at the top and not at all at the bottom, so the corner
    // shadow reaches furthest downward.
    float topScale = cornerRadius / (cornerRadius + rawShadowSize - rawShadowSize * .25f);
    float bottomScale = cornerRadius / (cornerRadius + rawShadowSize - rawShadowSize * 1f);
    // LT
    int saved = canvas.save();
    // Moves the origin to the top-left arc centre, where cornerPath is built.
    canvas.translate(boundsRect.left + cornerRadius, boundsRect.top + cornerRadius);
    canvas.scale(horizontalScale, topScale);
    canvas.drawPath(cornerPath, cornerPaint);
    if (drawHorizontalEdges) {
      // Removes the horizontal scale so the top strip spans the full straight width between
      // corners; the top scale still thins it.
      canvas.scale(1 / horizontalScale, 1f);
      canvas.drawRect(
        0,
        edgeShadowTop,
        boundsRect.width() - 2 * cornerRadius,
        -cornerRadius,
        edgePaint
      );
    }

    canvas.restoreToCount(saved);

    // RB
    saved = canvas.save();
    canvas.translate(boundsRect.right - cornerRadius, boundsRect.bottom - cornerRadius);
    canvas.scale(horizontalScale, bottomScale);
    // Rotating 180 degrees turns the top-left ring into the bottom-right one, and the strip then
    // runs leftward along the bottom edge.
    canvas.rotate(180F);
    canvas.drawPath(cornerPath, cornerPaint);
    if (drawHorizontalEdges) {
      canvas.scale(1 / horizontalScale, 1f);
      // This strip ends shadowOffset past the content edge, inside the content area that the
      // content paints over.
      canvas.drawRect(
        0,
        edgeShadowTop,
        boundsRect.width() - 2 * cornerRadius,
        -cornerRadius + shadowOffset,
        edgePaint
      );
    }
    canvas.restoreToCount(saved);
    // LB
    saved = canvas.save();
    canvas.translate(boundsRect.left + cornerRadius, boundsRect.bottom - cornerRadius);
    canvas.scale(horizontalScale, bottomScale);
    // Rotating 270 degrees makes the ring the bottom-left corner and runs the strip up the left
    // side.
    canvas.rotate(270F);
    canvas.drawPath(cornerPath, cornerPaint);
    if (drawVerticalEdges) {
      // After the rotation the strip's length lies along the axis scaled by bottomScale, so that
      // factor is removed; its thickness keeps horizontalScale.
      canvas.scale(1 / bottomScale, 1f);
      canvas.drawRect(
        0,
        edgeShadowTop,
        boundsRect.height() - 2 * cornerRadius,
        -cornerRadius,
        edgePaint
      );
    }
    canvas.restoreToCount(saved);
    // RT
    saved = canvas.save();
    canvas.translate(boundsRect.right - cornerRadius, boundsRect.top + cornerRadius);
    canvas.scale(horizontalScale, topScale);
    // Rotating 90 degrees makes the ring the top-right corner and runs the strip down the right
    // side.
    canvas.rotate(90F);
    canvas.drawPath(cornerPath, cornerPaint);
    if (drawVerticalEdges) {
      // Removes topScale, the vertical factor, which the rotation has put along the strip's
      // length.
      canvas.scale(1 / topScale, 1f);
      canvas.drawRect(
        0,
        edgeShadowTop,
        boundsRect.height() - 2 * cornerRadius,
        -cornerRadius,
        edgePaint
      );
    }
    canvas.restoreToCount(saved);

    canvas.restoreToCount(checkpoint);
  }
    /**
     * Invalidates only on change; drawShadow applies the angle around the content centre, turning
     * the shadow but not the content.
     */
    public final void setRotation(float rotation) {
    if (this.rotation != rotation) {
      this.rotation = rotation;
      invalidateSelf();
    }
  }

    @Override
    public int getOpacity() {
        // Reported as translucent; the corner gradient begins at the fully transparent color 0.
        return PixelFormat.TRANSLUCENT;
    }
}
