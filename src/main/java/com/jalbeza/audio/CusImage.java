package com.jalbeza.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The progress layer of a DownloadButton: an arc over the button's circle and the percentage.
 */
public class CusImage extends View {
	/**
	 * The button's side is the square root of this share of the screen area.
	 */
	public static final double SCALE_FACTOR = 0.01;
	private final DownloadButton button;
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	int progress;

	public CusImage(Context context, DownloadButton button) {
		super(context);
		this.button = button;
		arcPaint.setColor(Color.rgb(0, 161, 234));
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(6);
		textPaint.setColor(Color.rgb(0, 96, 140));
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void reset() {
		setupprogress(0);
	}

	public void setupprogress(int percent) {
		progress = percent;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(button.pix, button.pix);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawArc(button.rect, -90, 360 * progress / 100f, false, arcPaint);
		textPaint.setTextSize(button.pix / 4f);
		canvas.drawText(progress + "%", button.pix / 2f, button.pix / 2f + button.pix / 12f, textPaint);
	}
}
