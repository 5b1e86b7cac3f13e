package com.jalbeza.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;

/**
 * Play or stop button of an audio panel: it shows "Play" or "Pause" and spins while audio
 * prepares.
 */
public class AudioButton extends Button {

	public AudioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showPlay() {
		setText("Play");
	}

	public void showPause() {
		setText("Pause");
	}

	public void startSpin() {
		RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setDuration(2000);
		rotation.setInterpolator(new LinearInterpolator());
		startAnimation(rotation);
	}

	public void stopSpin() {
		clearAnimation();
	}
}
