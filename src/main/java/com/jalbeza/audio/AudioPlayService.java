/*
 * Runs Bible chapter audio as an Android service. onStartCommand sends "audio" intents to playback
 * through the shared AudioPlayer singleton, and sends "download" and "downloadDatabase" intents to
 * DownloadTask jobs. The current book, chapter and bible code live in AudioPlayer.paramMap. The
 * notification buttons, the call-state listener and the completion callback all read that map to
 * replay, advance or step back. Download progress returns through onDownloadStatus, which tells
 * database jobs from chapter jobs by zero ids and chains further chapter downloads. Results reach
 * the UI as local broadcasts.
 */
package com.jalbeza.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.VerseManager;
import com.jalbeza.util.Util;

import java.io.File;
import java.util.Map;

public class AudioPlayService extends Service implements AudioListener, DownloadListener {

	/**
	 * Set only when a call paused playback, so the return to idle resumes only audio that this
	 * listener stopped.
	 */
	private boolean ongoingCall = false;
	private PhoneStateListener phoneStateListener;
	private TelephonyManager telephonyManager;
	/**
	 * Directory for downloaded chapter audio, set in onCreate; playAudio looks for the chapter's
	 * file here before streaming.
	 */
	public String filePath;
	private int sleepTimerCount;

	public static final int DOWNLOAD_MAX_FILES = 20;

	/**
	 * Handles the notification button actions registered in onCreate.
	 */
	private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			AudioPlayer player = AudioPlayer.getInstance();

			switch (action) {
			case "action_play":

				MediaNotificationManager mediaManager =
						MediaNotificationManager.getInstance();

				// The status starts as onAudioStartPlay and is replaced with onAudioStop only when
				// this press pauses the player.
				Intent audioIntent = new Intent();
				audioIntent.setAction("com.jalbeza.audio");
				audioIntent.putExtra("status", "onAudioStartPlay");

				if (player.isPlaying()) {
					player.pause();
					// updatePlayButton receives true after pausing and false after resuming.
					mediaManager.updatePlayButton(getApplicationContext(), true);
					audioIntent.putExtra("status", "onAudioStop");
				} else {
					player.play(context);
					mediaManager.updatePlayButton(getApplicationContext(), false);
				}

				LocalBroadcastManager.getInstance(context).sendBroadcast(audioIntent);

				break;
			case "action_next":
				playPreviousOrNextAudio(context, 1);
				break;
			case "action_previous":
				playPreviousOrNextAudio(context, -1);
				break;
			case "action_close":
				closeNotification(context);
				break;
			}

		}

	};

	/**
	 * Subscribes to call-state changes so that a ringing or answered call pauses playback and the
	 * return to idle resumes it.
	 */
	private void callStateListener() {

		// The service is captured here so it can be passed to play as the Context when resuming.
		final AudioPlayService service = this;

		telephonyManager = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);

		phoneStateListener = new PhoneStateListener() {

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {

				AudioPlayer player = AudioPlayer.getInstance();

				switch (state) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					if (player.isPlaying()) {
						player.pause();
						ongoingCall = true;
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					if (ongoingCall) {
						ongoingCall = false;
						player.play(service);
					}
					break;
				}

			}
		};

		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	/**
	 * When there is no connection it broadcasts onAudioError with a user message and returns
	 * false, so callers can just return.
	 */
	static boolean checkNetwork(Context context) {
		boolean isNetWorkConnected = Util.isNetworkConnected(context);
		if (!isNetWorkConnected) {
			Intent audioIntent = new Intent();
			audioIntent.setAction("com.jalbeza.audio");
			audioIntent.putExtra("status", "onAudioError");
			audioIntent
					.putExtra("errorMessage",
							"Network not connected! Please check your network.");
			LocalBroadcastManager.getInstance(context).sendBroadcast(audioIntent);
			return false;
		}
		return true;
	}

	void closeNotification(Context context) {

		// stopForeground(true) also removes the foreground notification before the notification
		// manager tears down its own state.
		stopForeground(true);
		MediaNotificationManager mediaManager = MediaNotificationManager
				.getInstance();
		mediaManager.destroyNotification(context.getApplicationContext());

	}
	/**
	 * If any download is running, this call cancels it instead of starting a new one, so repeating
	 * the same intent toggles.
	 */
	void downloadDatabase(Intent intent) {

		if (DownloadTask.isDownloading) {
			// Zeroing the counter stops downloadNextAudio from chaining more chapters after the
			// cancel.
			DownloadTask.downloadIndex = 0;
			DownloadTask.cancelTask();
			return;
		}
		if (!checkNetwork(this)) return;

		DownloadTask.downloadIndex = 0;

		String downloadUrl = intent.getStringExtra("url");
		String fileName = intent.getStringExtra("fileName");

		DownloadTask task = new DownloadTask();
		// Zero book and chapter ids mark this job as a database download for onDownloadStatus.
		DownloadTask.paramMap.put("bookId", 0);
		DownloadTask.paramMap.put("chapterId", 0);
		DownloadTask.paramMap.put("langId", 0);
		task.downloadListener = this;
		DownloadTask.needUnZip = true;

		task.fileName = fileName;
		task.filePath = AudioLink.getLocalFilePath(this);
		task.downloadUrl = downloadUrl;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

	}

	/**
	 * Follows the same cancel-toggle rule, then downloads the requested chapter and, through
	 * downloadNextAudio, the chapters after it.
	 */
	void downloadAudioFile(Intent intent) {

		if (DownloadTask.isDownloading) {
			DownloadTask.downloadIndex = 0;
			DownloadTask.cancelTask();
			return;
		}

		if (!checkNetwork(this)) return;

		// Worked chain: the counter starts at 3. downloadNextAudio decrements it after each
		// finished file, continues at 2 and 1, and stops at 0, so three chapters download in
		// total.
		DownloadTask.downloadIndex = 3;

		int bookId = intent.getIntExtra("bookId", 0);
		int chapterId = intent.getIntExtra("chapterId", 0);
		String bibleCode = intent.getStringExtra("bibleCode");

		if (bookId <= 0 || chapterId <= 0) return;

		Object[] audio = VerseManager.getAudioUrl(this, bookId, chapterId, bibleCode);

		// A null lookup result ends the request without a download or broadcast.
		if (audio == null) return;

		String downloadUrl = (String)audio[0];
		String fileName = (String)audio[1];

		DownloadTask task = new DownloadTask();
		task.downloadListener = this;
		DownloadTask.paramMap.put("bookId", bookId);
		DownloadTask.paramMap.put("chapterId", chapterId);
		DownloadTask.paramMap.put("bibleCode", bibleCode);

		task.fileName = fileName;
		task.filePath = AudioLink.getLocalFilePath(this);
		task.downloadUrl = downloadUrl;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

	}

	/**
	 * Called by AudioPlayer after a chapter finishes. With repeat on, nextOrPrev 0 replays the
	 * same chapter. Otherwise the sleep_timer preference decides: -1 stops, and -2 rewrites itself
	 * to -1 so exactly one more chapter plays. Any other value advances to the next chapter.
	 */
	@Override
	public void onAudioCompletion() {

		SharedPreferences prefs = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		boolean repeat = prefs.getBoolean("audio_repeat", false);
		if (repeat) {
			playPreviousOrNextAudio(this, 0);
		} else {
			int sleepTimer = prefs.getInt("sleep_timer", 0);
			if (sleepTimer == -1) return;
			if (sleepTimer == -2) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("sleep_timer", -1);
				// commit writes synchronously, so the -1 is stored before the next chapter can
				// complete.
				editor.commit();
			}
			playPreviousOrNextAudio(this, 1);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		filePath = AudioLink.getLocalFilePath(this);
		callStateListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_play");
		filter.addAction("action_next");
		filter.addAction("action_previous");
		filter.addAction("action_close");
		filter.setPriority(700);
		// Registered on the service context so notification action intents reach audioReceiver for
		// as long as the service lives.
		registerReceiver(audioReceiver, filter);
	}

	@Override
	public void onDestroy() {

		stopForeground(true);
		// The listener exists only once callStateListener has run in onCreate.
		if (phoneStateListener != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		MediaNotificationManager mediaManager = MediaNotificationManager.getInstance();
		mediaManager.destroyNotification(getApplicationContext());
		mediaManager.destroyMediaSession(getApplicationContext());
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(audioReceiver);
		super.onDestroy();

	}
	@Override
	public void onDownloadStatus(Object...params) {

		// The ids come from the static DownloadTask.paramMap, which each newly started task
		// overwrites, so they describe the most recently started job.
		int downloadStatus = (Integer) params[0];
		int bookId = (Integer) DownloadTask.paramMap.get("bookId");
		int chapterId = (Integer) DownloadTask.paramMap.get("chapterId");
		String bibleCode = (String) DownloadTask.paramMap.get("bibleCode");

		Intent intent;
		// Only downloadDatabase puts zero for both ids, so the raw params are forwarded on the
		// database-download action instead of the audio one.
		if (bookId == 0 && chapterId == 0) {
			intent = new Intent();
			intent.setAction("com.jalbeza.database.download");
			intent.putExtra("param", params);
		} else {

			// current file finished, continue with the next chapter
			if (downloadStatus == DownloadTask.DOWNLOAD_FINISH) {
				downloadNextAudio(bookId, chapterId, bibleCode);
			}

			intent = new Intent();
			intent.setAction("com.jalbeza.audio");
			intent.putExtra("status", "onDownloadStatus");
			intent.putExtra("param", params);
			intent.putExtra("bookId", bookId);
			intent.putExtra("chapterId", chapterId);
			intent.putExtra("bibleCode", bibleCode);

		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	/**
	 * Looks up the chapter after the given one and starts its download while the chain counter
	 * allows.
	 */
	void downloadNextAudio(int bookId, int chapterId, String bibleCode) {

		Object[] audio = VerseManager.getNextAudioUrl(this, bookId, chapterId, bibleCode);
		if (audio == null) return;

		int nextBookId = (Integer)audio[0];
		int nextChapterId = (Integer)audio[1];
		String downloadUrl = (String)audio[2];
		String fileName = (String)audio[3];

		// The lookup runs first, so the counter is decremented only when a next chapter exists.
		if (--DownloadTask.downloadIndex <= 0) return;

		DownloadTask task = new DownloadTask();
		task.downloadListener = this;
		DownloadTask.paramMap.put("bookId", nextBookId);
		DownloadTask.paramMap.put("chapterId", nextChapterId);
		DownloadTask.paramMap.put("bibleCode", bibleCode);

		task.fileName = fileName;
		task.filePath = AudioLink.getLocalFilePath(this);
		task.downloadUrl = downloadUrl;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			task.execute();
		}

	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && intent.getAction() != null) {
			switch (intent.getAction()) {
			case "audio":
				playAudioFromIntent(intent);
				break;
			case "download":
				downloadAudioFile(intent);
				break;
			case "downloadDatabase":
				downloadDatabase(intent);
				break;
			}
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it, so
		// there is no restart with leftover work.
		return Service.START_NOT_STICKY;

	}

	/**
	 * Stores the chapter in AudioPlayer.paramMap first, so that next, previous and completion
	 * handling work from it. A null downloadUrl resumes the source already loaded. Otherwise a
	 * file already under filePath takes precedence over the URL, and streaming requires a network
	 * connection.
	 */
	void playAudio(Context context, String bibleCode, int bookId, int chapterId,
			String downloadUrl, String fileName, int startPlayTime) {

		Map<String, Object> paramMap = AudioPlayer.paramMap;
		paramMap.put("bookId", bookId);
		paramMap.put("chapterId", chapterId);
		paramMap.put("bibleCode", bibleCode);

		// bookId is 1-based, so book 1 reads element 0. The title is the book name, a space and
		// the chapter number.
		String bookName = AudioLink.getBookNameArray(bibleCode)[bookId - 1];
		String title = bookName + " " + chapterId;

		AudioPlayer player = AudioPlayer.getInstance();
		player.startPlayTime = startPlayTime;

		if (downloadUrl == null) {
			player.play(context);
		} else {
			String filePath = this.filePath + "/" + fileName;
			if (new File(filePath).exists()) {
				downloadUrl = filePath;
			} else {
				// With neither a local file nor a network connection, it returns before the
				// notification is updated.
				if (!checkNetwork(context)) return;
			}
			player.playUrl(context, downloadUrl);
		}

		MediaNotificationManager mediaManager =
				MediaNotificationManager.getInstance();
		mediaManager.updateNotification(context, MainNewActivity.class,
				title, true, bookId, chapterId);

	}

	/**
	 * Registers this service as the player's completion listener so onAudioCompletion drives
	 * auto-advance. It then plays and moves the service to the foreground through the notification
	 * manager.
	 */
	void playAudioFromIntent(Intent intent) {

		AudioPlayer player = AudioPlayer.getInstance();
		player.audioListener = this;

		int bookId = intent.getIntExtra("bookId", 0);
		int chapterId = intent.getIntExtra("chapterId", 0);
		String bibleCode = intent.getStringExtra("bibleCode");

		// All three values are required, because playAudio indexes the book-name array with bookId
		// - 1 and looks it up by bibleCode.
		if (bookId <= 0 || chapterId <= 0 || bibleCode == null) return;

		int startPlayTime = intent.getIntExtra("startPlayTime", 0);
		player.startPlayTime = startPlayTime;

		String fileName = intent.getStringExtra("fileName");
		String downloadUrl = intent.getStringExtra("downloadUrl");

		playAudio(getApplicationContext(), bibleCode, bookId, chapterId, downloadUrl, fileName, startPlayTime);

		MediaNotificationManager mediaManager = MediaNotificationManager.getInstance();
		mediaManager.startForeground(this);

	}

	/**
	 * nextOrPrev 1 moves to the next chapter and -1 to the previous one; any other value, such as
	 * 0, keeps the current chapter. A null result from VerseManager ends the move silently.
	 */
	void playPreviousOrNextAudio(Context context, int nextOrPrev) {

		Map<String, Object> paramMap = AudioPlayer.paramMap;
		int bookId = (Integer) paramMap.get("bookId");
		int chapterId = (Integer) paramMap.get("chapterId");
		String bibleCode = (String) paramMap.get("bibleCode");

		// bibleCode is absent from the map until playAudio has run once, so this also blocks
		// navigation before the first playback.
		if (bookId <= 0 || chapterId <= 0 || bibleCode == null) return;

		int[] ids = {bookId, chapterId};
		switch (nextOrPrev) {
		case 1:
			ids = VerseManager.getNextBookChapterId(bookId, chapterId);
			break;
		case -1:
			ids = VerseManager.getPreviousBookChapterId(bookId, chapterId);
			break;
		}
		if (ids == null) return;

		bookId = ids[0];
		chapterId = ids[1];

		Object[] audio = VerseManager.getAudioUrl(context, bookId, chapterId, bibleCode);
		if (audio == null) return;

		String downloadUrl = (String)audio[0];
		String fileName = (String)audio[1];

		// A new chapter always starts from position 0.
		playAudio(context, bibleCode, bookId, chapterId, downloadUrl, fileName, 0);

	}

}
