/*
 * Wraps one MediaPlayer as a process-wide singleton driven by the service and the notification
 * actions. playUrl resets the player and prepares a new source asynchronously, and onPrepared
 * starts it; play resumes the source already loaded. Both start a 100 ms timer that pushes
 * progress to the notification and to a broadcast for as long as playerStatus stays
 * STATUS_PLAYING. Events go out as local broadcasts once a context is known, and completion is
 * forwarded to audioListener.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener {

	public static final int STATUS_IDLE = 0;
	public static final int STATUS_PREPARE = 1;
	public static final int STATUS_PLAYING = 2;
	public static final int STATUS_PAUSED = 3;
	/**
	 * Current chapter, shared with AudioPlayService. The constructor seeds zero ids and playAudio
	 * fills in real values.
	 */
	public static final Map<String, Object> paramMap = new HashMap<String, Object>();

	private static AudioPlayer globalPlayer;

	public AudioListener audioListener;
	public MediaPlayer mediaPlayer;
	private Context appContext;
	/**
	 * stopTimer resets this to STATUS_IDLE, so any PAUSED or PLAYING value must be assigned after
	 * a stopTimer call.
	 */
	public int playerStatus;
	public String audioUrl;
	public int repeatMode;
	/**
	 * Millisecond offset to seek to on the next start; play and onPrepared consume it and set it
	 * back to 0.
	 */
	public int startPlayTime;
	private Timer mTimer;
	private long timerStartTime;

	public static AudioPlayer getInstance() {
		if (globalPlayer == null) {
			globalPlayer = new AudioPlayer();
		}
		return globalPlayer;
	}

	private AudioPlayer() {
		paramMap.put("bookId", 0);
		paramMap.put("chapterId", 0);
		this.playerStatus = STATUS_IDLE;
		try {
			this.mediaPlayer = new MediaPlayer();
			this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.mediaPlayer.setOnBufferingUpdateListener(this);
			this.mediaPlayer.setOnPreparedListener(this);
			this.mediaPlayer.setOnErrorListener(this);
		} catch (Throwable e) {
			Log.e("jalbeza", e.getMessage(), e);
		}
	}

	private synchronized void startTimer() {

		this.mTimer = new Timer();

		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// Runs on the Timer thread while the main thread may reset the player, so an error
				// here is only logged: an uncaught one would reach the app's crash handler.
				try {
					if (isPlaying()) {
						int played = mediaPlayer.getCurrentPosition();
						int duration = mediaPlayer.getDuration();
						// Worked example: played 90500 and duration 300000 give percent 30,
						// duration 5 min 0 s and played 1 min 30 s, so the title is "1:30/5:0"
						// with no zero padding.
						long percent = played * 100 / duration;
						int durationMinutes = (duration / (1000 * 60) % 60);
						int durationSeconds = (duration / 1000 % 60);
						int playedMinutes = (played / (1000 * 60) % 60);
						int playedSeconds = (played / 1000 % 60);
						String title = playedMinutes + ":" + playedSeconds + "/" + durationMinutes
								+ ":" + durationSeconds;
						long currentMillis = System.currentTimeMillis();
						long timeSpan = currentMillis - AudioPlayer.this.timerStartTime;
						// refresh the notification at most once per second
						if (timeSpan >= 1000) {
							AudioPlayer.this.timerStartTime = currentMillis;
							MediaNotificationManager mediaManager =
									MediaNotificationManager.getInstance();
							mediaManager.updateProgress(AudioPlayer.this.appContext, (int)percent, title);
						}
						broadcastEvent("onAudioProgress", null, null);
						// While playing, returning here keeps the timer alive. A stopped player,
						// or a span beyond duration minus startPlayTime, falls through to
						// stopTimer.
						if (timeSpan <= duration - startPlayTime) return;
					}
					stopTimer();
				} catch (Throwable e) {
					Log.e("jalbeza", "audio timer error.", e);
				}
			}

		};

		this.timerStartTime = System.currentTimeMillis();

		try {
			// Runs the task immediately and then every 100 ms.
			this.mTimer.schedule(task, 0, 100);
		} catch (Exception e) {
			Log.e("jalbeza", "url:" + this.audioUrl, e);
			broadcastEvent("onAudioError", "errorMessage",
					"schedule audio timer error:" + e.getMessage());
		}

	}

	private void stopTimer() {

		this.playerStatus = STATUS_IDLE;
		if (this.mTimer != null) {
			this.mTimer.cancel();
			this.mTimer.purge();
			this.mTimer = null;
		}
	}

	/**
	 * Sends nothing until play or playUrl has stored a context. Integer values go out as int
	 * extras and all other values as strings.
	 */
	void broadcastEvent(final String status, final String paramName,
			final Object paramValue) {

		if (this.appContext == null) return;

		Intent audioIntent = new Intent();
		audioIntent.setAction("com.jalbeza.audio");
		audioIntent.putExtra("status", status);
		if (paramName != null && paramValue != null) {
			if (paramValue instanceof Integer) {
				audioIntent.putExtra(paramName, (Integer) paramValue);
			} else {
				audioIntent.putExtra(paramName, paramValue.toString());
			}
		}

		LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(audioIntent);

	}

	public boolean isPaused() {
		return this.playerStatus == STATUS_PAUSED;
	}

	public boolean isPlaying() {
		return this.playerStatus == STATUS_PLAYING;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		broadcastEvent("onBufferProgress", "percent", percent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopTimer();
		// The player is reset before the listener runs, because the listener may load the next
		// chapter through playUrl.
		this.mediaPlayer.reset();
		this.playerStatus = STATUS_IDLE;
		broadcastEvent("onAudioCompletion", null, null);
		if (this.audioListener != null) {
			this.audioListener.onAudioCompletion();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopTimer();
		// Returning false makes MediaPlayer call its completion listener. Clearing the listener
		// first keeps an error from advancing to the next chapter, and startPlayer attaches it
		// again.
		this.mediaPlayer.setOnCompletionListener(null);
		broadcastEvent("onAudioError", "errorMessage", "Error:what:" + what
				+ " extra:" + extra + ", " + this.audioUrl);
		this.playerStatus = STATUS_IDLE;
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (this.startPlayTime > 0) {
			mp.seekTo(this.startPlayTime);
			this.startPlayTime = 0;
		}
		broadcastEvent("onAudioStartPlay", null, null);
		// The status is set first: a timer tick that finds the player not playing stops the timer.
		playerStatus = STATUS_PLAYING;
		startTimer();
		startPlayer(mp, appContext);
	}

	public void pause() {
		// stopTimer sets the status to idle, so PAUSED is assigned after it.
		stopTimer();
		this.mediaPlayer.pause();
		this.playerStatus = STATUS_PAUSED;
		broadcastEvent("onAudioPause", null, null);
	}

	public void play(Context context) {
		this.appContext = context;
		if (this.startPlayTime > 0) {

			// Resumes from a requested offset instead of the current position, and only once.
			this.mediaPlayer.seekTo(this.startPlayTime);
			this.startPlayTime = 0;
		}
		startPlayer(this.mediaPlayer, appContext);
		this.playerStatus = STATUS_PLAYING;
		startTimer();
	}

	public void playUrl(Context context, String audioUrl) {

		this.audioUrl = audioUrl;
		this.appContext = context;

		// A source loaded, still preparing or failed must be reset before setDataSource accepts a
		// new one.
		if (isPlaying() || this.playerStatus == STATUS_PAUSED) {
			stopTimer();
		}
		this.mediaPlayer.reset();

		try {
			this.mediaPlayer.setDataSource(audioUrl);
			this.mediaPlayer.prepareAsync();
			this.playerStatus = STATUS_PREPARE;
			broadcastEvent("onAudioStart", null, null);
		} catch (Throwable e) {
			Log.e("jalbeza", "url:" + audioUrl, e);
			broadcastEvent("onAudioError", "errorMessage", e.getMessage());
		}

	}

	public void resetMediaPlayer() {
		try {
			this.mediaPlayer.stop();
			this.mediaPlayer.reset();
		} catch (Throwable e) {
			Log.e("jalbeza", "stop media player.", e);
		}
	}

	/**
	 * A preference such as "1.5X" loses its X and parses to 1.5. PlaybackParams exists only from
	 * API 23, so older devices play at normal speed, and parse errors are only logged.
	 */
	public void setAudioSpeed(Context context, MediaPlayer mp) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				SharedPreferences prefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
				String paramKey = "audio_speed_key";
				String strSpeed = prefs.getString(paramKey, "1X").replaceAll("X", "");
				float speed = Float.parseFloat(strSpeed);
				PlaybackParams playbackParams = mp.getPlaybackParams();
				playbackParams.setSpeed(speed);
				mp.setPlaybackParams(playbackParams);
			} catch (Throwable e) {
				Log.e("jalbeza", "set player params error.", e);
			}
		}
	}

	void startPlayer(MediaPlayer mp, Context context) {
		// A partial wake lock keeps the CPU running during playback while the screen is off.
		mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
		mp.setOnCompletionListener(this);
		mp.start();
		setAudioSpeed(context, mp);
	}

	/**
	 * Clears the URL, stops the timer, returns the MediaPlayer to idle and broadcasts onAudioStop.
	 */
	public void stop() {

		this.audioUrl = null;
		stopTimer();
		resetMediaPlayer();
		this.playerStatus = STATUS_IDLE;
		broadcastEvent("onAudioStop", null, null);

	}

}
