/*
 * Draws a round download button as a stack of image views inside a FrameLayout: a thin circle
 * outline, a rotating open arc, a filled disc, an icon and a progress view on top. Each layer is a
 * square bitmap of side pix, painted once from paths built from pix. Callers switch states by
 * calling reset, startSpin, stopSpin, startDownload, setDownloadProgress and setDownloadSuccess,
 * each of which only toggles visibility, swaps the icon bitmap or starts and cancels the single
 * arc rotation. The constructors must run their setup steps in order, because the paths and
 * bitmaps need pix and the paints.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class DownloadButton extends FrameLayout {

    /**
     * stroke_color outlines the circle and arc, icon_color and fill_color fill shapes in the same
     * blue, and final_icon_color strokes the tick thick and white.
     */
    private Paint icon_color, stroke_color, final_icon_color, fill_color;
    private Path play, stop, tick, download_triangle,download_rectangle;
    private RotateAnimation arcRotation;
    public CusImage progressImageView;
    public RectF rect;
    private ImageView buttonImageView;
    private ImageView fullCircleImageView;
    private ImageView arcImageView;
    private ImageView fillCircleImageView;
    private Bitmap stopIconBmp;
    private Bitmap tickIconBmp;
    private Bitmap downloadIconBmp;
    public int tag;
    /**
     * Side length in pixels of every layer bitmap and the scale of every icon path; it is 0 until
     * displayMetrics runs.
     */
    public int pix = 0;

    /**
     * displayMetrics must run before iconCreate and init, which size everything from pix, and
     * initialise and setpaint before init, which fills the views using the paints.
     */
    public DownloadButton(Context context) {
        super(context);
        // Only this code-created button gets a cyan background; the layout-inflated constructor
        // leaves the background unset.
        setBackgroundColor(Color.CYAN);
        initialise();
        setpaint();
        setAnimation();
        displayMetrics();
        iconCreate();
        init();
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
        setpaint();
        setAnimation();
        displayMetrics();
        iconCreate();
        init();
    }

    private void displayMetrics() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int h = dm.heightPixels;
        int w = dm.widthPixels;
        // The side grows with the square root of the screen's pixel area scaled by
        // CusImage.SCALE_FACTOR, so the button keeps the same share of screen area on any display.
        pix = (int) Math.sqrt(w * h * CusImage.SCALE_FACTOR);
    }


    /**
     * Coordinates are fractions of pix in integer math. With pix 200, the play triangle runs
     * (80,72), (80,126), (138,100).
     */
    private void iconCreate() {
        play = new Path();
        play.moveTo(40 * pix / 100, 36 * pix / 100);
        play.lineTo(40 * pix / 100, 63 * pix / 100);
        play.lineTo(69 * pix / 100, 50 * pix / 100);
        play.close();

        stop = new Path();
        stop.moveTo(38 * pix / 100, 38 * pix / 100);
        stop.lineTo(62 * pix / 100, 38 * pix / 100);
        stop.lineTo(62 * pix / 100, 62 * pix / 100);
        stop.lineTo(38 * pix / 100, 62 * pix / 100);
        stop.close();

        download_triangle = new Path();
        // With pix 200 the arrowhead spans x 75 to 125, from y 106 (100 + 12 - 6) down to its tip
        // at y 131. The shaft rectangle spans x 87 to 112 and y 81 to 106, so it sits above the
        // head.
        download_triangle.moveTo(375 * pix / 1000, pix/2+625 * pix / 10000 - 3 * pix / 100);
        download_triangle.lineTo(pix/2, 625 * pix / 1000 + 625 * pix / 10000 - 3 * pix / 100);
        download_triangle.lineTo(625 * pix / 1000, pix/2+625 * pix / 10000 - 3 * pix / 100);
        download_triangle.close();

        download_rectangle = new Path();
        download_rectangle.moveTo(4375 * pix / 10000, pix/2+625 * pix / 10000 - 3 * pix / 100);
        download_rectangle.lineTo(5625 * pix / 10000, pix/2+625 * pix / 10000 - 3 * pix / 100);
        download_rectangle.lineTo(5625 * pix / 10000, 375 * pix / 1000+625 * pix / 10000 - 3 * pix / 100);
        download_rectangle.lineTo(4375 * pix / 10000, 375 * pix / 1000+625 * pix / 10000 - 3 * pix / 100);
        download_rectangle.close();

        // Left open because final_icon_color only strokes, so this draws a check mark rather than
        // a filled triangle; with pix 200 its points are (60,100), (90,125), (130,70).
        tick = new Path();
        tick.moveTo(30 * pix / 100, 50 * pix / 100);
        tick.lineTo(45 * pix / 100, 625 * pix / 1000);
        tick.lineTo(65 * pix / 100, 350 * pix / 1000);

    }

    private void initialise() {
        progressImageView = new CusImage(getContext(), this);
        buttonImageView = new ImageView(getContext());
        fullCircleImageView = new ImageView(getContext());
        arcImageView = new ImageView(getContext());
        fillCircleImageView = new ImageView(getContext());


        progressImageView.setClickable(false);
        buttonImageView.setClickable(false);
        fullCircleImageView.setClickable(false);
        arcImageView.setClickable(false);
        progressImageView.setClickable(false);

        // Only the FrameLayout itself takes clicks, so taps on any layer reach the button.
        this.setClickable(true);

        fillCircleImageView.setClickable(false);

    }

    private void setAnimation() {

        // Pivots at half of each axis, so the arc turns about its own centre.
        arcRotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        arcRotation.setRepeatCount(Animation.INFINITE);
        arcRotation.setRepeatMode(Animation.RESTART);
        // Each turn is timed from the first frame drawn after startAnimation.
        arcRotation.setStartTime(Animation.START_ON_FIRST_FRAME);
        arcRotation.setDuration(2000);
        arcRotation.setFillAfter(true);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        arcRotation.setInterpolator(linearInterpolator);
    }

    //setting paint color
    private void setpaint() {
        stroke_color = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke_color.setAntiAlias(true);
        stroke_color.setColor(Color.rgb(0, 161, 234));
        stroke_color.setStrokeWidth(3);
        stroke_color.setStyle(Paint.Style.STROKE);

        icon_color = new Paint(Paint.ANTI_ALIAS_FLAG);
        icon_color.setColor(Color.rgb(0, 161, 234));
        icon_color.setStyle(Paint.Style.FILL_AND_STROKE);
        icon_color.setAntiAlias(true);

        final_icon_color = new Paint(Paint.ANTI_ALIAS_FLAG);
        final_icon_color.setColor(Color.WHITE);
        // The 12-pixel width gives the tick a bold line against the filled disc.
        final_icon_color.setStrokeWidth(12);
        final_icon_color.setStyle(Paint.Style.STROKE);
        final_icon_color.setAntiAlias(true);

        fill_color = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill_color.setColor(Color.rgb(0, 161, 234));
        fill_color.setStyle(Paint.Style.FILL_AND_STROKE);
        fill_color.setAntiAlias(true);
    }

    public void init() {
        // One params object serves all five children; wrap content lets each view take its
        // bitmap's pix size.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(2, 2, 2, 2);



        // The filled disc stays hidden until setDownloadSuccess shows it.
        fillCircleImageView.setVisibility(View.GONE);
        // pix must be positive, because Bitmap.createBitmap rejects a zero width or height.
        Bitmap fullCircleBmp = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
        Bitmap arcBmp = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
        Bitmap fillCircleBmp = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
        downloadIconBmp = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
        stopIconBmp = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
        tickIconBmp = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);

        Canvas downloadIconCanvas = new Canvas(downloadIconBmp);
        Canvas stopIconCanvas = new Canvas(stopIconBmp);
        Canvas tickIconCanvas = new Canvas(tickIconBmp);
        Canvas fillCircleCanvas = new Canvas(fillCircleBmp);
        Canvas fullCircleCanvas = new Canvas(fullCircleBmp);
        Canvas arcCanvas = new Canvas(arcBmp);
        // Insets the circle by 5 percent on each side so the 3-pixel stroke isn't clipped; with
        // pix 200 it spans 10 to 190.
        rect = new RectF((float) (0.05 * pix), (float) (0.05 * pix), (float) (0.95 * pix), (float) (0.95 * pix));
        downloadIconCanvas.drawPath(download_triangle, fill_color);
        downloadIconCanvas.drawPath(download_rectangle, fill_color);
        stopIconCanvas.drawPath(stop, icon_color);
        tickIconCanvas.drawPath(tick,final_icon_color);
       
        fullCircleCanvas.drawArc(rect, 0, 360, false, stroke_color);
        fillCircleCanvas.drawArc(rect, 0, 360, false, fill_color);
        // Starting at -80 degrees and sweeping 340 leaves a 20-degree gap centred on the top.
        // Rotating the arc moves that gap, which makes the spin visible.
        arcCanvas.drawArc(rect, -80, 340, false, stroke_color);


        buttonImageView.setImageBitmap(downloadIconBmp);
        fillCircleImageView.setImageBitmap(fillCircleBmp);
        fullCircleImageView.setImageBitmap(fullCircleBmp);
        arcImageView.setImageBitmap(arcBmp);
        progressImageView.setVisibility(View.GONE);

        // FrameLayout draws later children over earlier ones, so the icon sits above the discs and
        // the progress view above everything.
        addView(fullCircleImageView, layoutParams);
        addView(arcImageView, layoutParams);
        addView(fillCircleImageView, layoutParams);
        addView(buttonImageView, layoutParams);
        addView(progressImageView, layoutParams);

    }

    /**
     * Returns to the idle look: circle outline with the download arrow. The rotation is both
     * cancelled and cleared so the arc doesn't keep its last angle.
     */
    public void reset() {
        progressImageView.reset();
        progressImageView.setVisibility(View.GONE);
        fillCircleImageView.setVisibility(View.GONE);
        arcRotation.cancel();
        arcImageView.clearAnimation();
        arcImageView.setVisibility(View.GONE);
        fullCircleImageView.setVisibility(View.VISIBLE);
        buttonImageView.setImageBitmap(downloadIconBmp);
    }

    /**
     * The spinner is swapped back to the plain circle first, so only the progress view shows
     * motion once real progress arrives.
     */
    public void setDownloadProgress(int progress) {
        stopSpin();
        progressImageView.setVisibility(View.VISIBLE);
        progressImageView.setupprogress(progress);
    }

    /**
     * Shows the white tick over the filled blue disc and hides the arc and the progress view.
     */
    public void setDownloadSuccess() {
       
        progressImageView.setVisibility(View.GONE);
        fillCircleImageView.setVisibility(View.VISIBLE);
        arcRotation.cancel();
        arcImageView.clearAnimation();
        arcImageView.setVisibility(View.GONE);
        buttonImageView.setVisibility(View.VISIBLE);
        buttonImageView.setImageBitmap(tickIconBmp);
    }

    /**
     * Only swaps in the stop icon and shows progress; spinning is left to startSpin.
     */
    public void startDownload() {
        buttonImageView.setImageBitmap(stopIconBmp);
        buttonImageView.setVisibility(View.VISIBLE);
        progressImageView.setVisibility(View.VISIBLE);
    }

    public void startSpin() {
        fullCircleImageView.setVisibility(View.GONE);
        arcImageView.setVisibility(View.VISIBLE);
        // Calls made while the rotation runs don't restart the turn. A rotation ended by cancel
        // starts again on the next call.
        if (!arcRotation.hasStarted() || arcRotation.hasEnded()) {
            arcImageView.startAnimation(arcRotation);
        }
    }

    /**
     * Cancels without clearAnimation, then hides the arc and brings the full circle back.
     */
    public void stopSpin() {
        arcRotation.cancel();
        arcImageView.setVisibility(View.GONE);
        fullCircleImageView.setVisibility(View.VISIBLE);
    }
}
