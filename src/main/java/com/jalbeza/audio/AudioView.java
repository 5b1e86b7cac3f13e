/*
 * Hosts the audio controls for one chapter under one bible code, either a file player or a
 * text-to-speech player chosen by buildView. Callers set the public fields and call buildView
 * before any click, since the button lookups only find views once the layout is inflated. Playback
 * state lives in the shared AudioPlayer instance and its static paramMap, and download state in
 * DownloadTask's static fields, so every view sees the same player and download. Playing and
 * downloading are handed to AudioPlayService by intents, and other events go out as local
 * broadcasts with action "com.jalbeza.audio" and a "status" extra.
 */
package com.jalbeza.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.Util;

import java.util.Map;

public class AudioView extends LinearLayout implements View.OnClickListener {
	public String downloadUrl;
	public String fileName;
	public String filePath;
	public int bookId;
	public int chapterId;
	public String bibleCode;
	/**
	 * Sent as "startPlayTime" on every startPlayAudio call; it stays 0 unless a caller sets it.
	 */
	public int startPlayTime;
	/**
	 * Handed to each DownloadTask that downloadChapter starts.
	 */
	public DownloadListener downloadListener;
	/**
	 * Set by buildView, which decides whether initAudioView or initSpeakView wired the buttons.
	 */
	private int audioType;

	public AudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Children are laid out in one centred row.
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}
	
	/**
	 * To build views, play by audio file or tts
	 */
	public void buildView(int audioType) {
		// The layout is attached to this view, so findViewById on this view finds the player
		// buttons afterwards.
		this.audioType = audioType;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		if(audioType == BibleConfig.AUDIO_TYPE_TTS) {//text to speech
			inflater.inflate(R.layout.audio_tts_player, this, true);
			initSpeakView();
		}else {//audio file
			inflater.inflate(R.layout.audio_player, this, true);
			initAudioView();
		}
	}
	
	public boolean canListen() {
		// Uses the current bookId and chapterId fields and may show the same dialog.
		return canListen(this.bookId, this.chapterId);
	}
	
	/**
	 * The current chapter can display advertising
	 * They need to listen to the music in full version, or to see ads in free version
	 * @return
	 */
	public boolean canListen(int bookId, int chapterId) {
		// Book 1 chapter 3 returns true with no dialog; book 1 chapter 4, or any chapter of book 2
		// or later, shows the dialog and returns false unless the AUDIO_FREE config value is true.
		boolean result = true;
		//only the first three chapters of the first book are free
		if((bookId == 1 && chapterId > 3) || (bookId > 1)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setCancelable(true).setTitle("Get Full & Ad Free Version?");
			builder.setMessage(
				"After display Ads you can listen audio.\nOr you can install the Pro version, there is no Ads and can play continuously.");
			builder.setPositiveButton("Pro Version", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {//install the Pro version
					// A receiver for the action handles status "onClickPaidVersion".
					Intent intent = new Intent();
					intent.setAction("com.jalbeza.audio");
					intent.putExtra("status", "onClickPaidVersion");
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				}
			});
			builder.setNeutralButton("Free Play", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Looks up and calls the static showInterstitial by class name through Util,
					// passing the context and true.
					Util.invokeStaticMethod("showInterstitial",
							"com.jalbeza.adsmodule.AdFragment",
							new Class[]{Context.class, Boolean.class},
							new Object[] {getContext(), true});
				}
			});
			// show() returns at once, so the result never waits for the user's choice; it depends
			// only on the AUDIO_FREE value.
			builder.setNegativeButton("Cancel", null).show();
			// The toast is skipped when the NO_PAID config value is true.
			if(!Util.getBoolConfigValue("NO_PAID")) {
				Toast.makeText(getContext(), "In full version, you can play continuously and no Ads.", Toast.LENGTH_LONG).show();
			}
			final boolean AUDIO_FREE = Util.getBoolConfigValue("AUDIO_FREE");
			if(!AUDIO_FREE) {//only a paid version can listen free
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Downloads the next chapter of a batch; DownloadTask.downloadIndex counts the chapters left.
	 * A running download is cancelled instead.
	 * @param bookId chapterId
	 */
	public void downloadChapter(final int bookId, final int chapterId, final String downloadUrl, final String fileName) {
		if(!canListen(bookId, chapterId)) {
			return;
		}
		// A call while a download runs cancels it and zeroes the counter, ending the batch.
		if(DownloadTask.isDownloading) {
			DownloadTask.downloadIndex = 0;
			DownloadTask.cancelTask();
			return ;
		}
		// The counter drops before the check: with downloadIndex 3 this call leaves 2 and starts a
		// download; a call that leaves 0 or below stops the spinner and reports completion.
		--DownloadTask.downloadIndex;
		DownloadButton dButton = (DownloadButton) findViewById(R.id.audioDownload);
		if(DownloadTask.downloadIndex > 0) {
			DownloadTask task = new DownloadTask();
			// The tag holds this view's id so the download callback can find its way back to this
			// view.
			dButton.tag = getId();// for callback returns this
			task.downloadListener = downloadListener;
			// Parameters go into the static shared paramMap and replace values left by earlier
			// downloads.
			DownloadTask.paramMap.put("bookId", bookId);
			DownloadTask.paramMap.put("chapterId", chapterId);
			DownloadTask.paramMap.put("bibleCode", bibleCode);

			task.fileName = fileName;
			task.filePath = AudioLink.getLocalFilePath(getContext());
			task.downloadUrl = downloadUrl;
			// On Honeycomb and later the task runs on the thread pool executor; older systems use
			// plain execute.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else {
				task.execute();
			}
		}else {
			dButton.stopSpin();
			Toast.makeText(getContext(), "Batch download complete!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Play style: audio file or text to speech
	 * @return
	 */
	public int getAudioType() {
		return audioType;
	}

	void initAudioView() {
		AudioButton playButton = (AudioButton) findViewById(R.id.audioPlay);
		playButton.setOnClickListener(this);
		playButton = (AudioButton) findViewById(R.id.audioStop);
		playButton.setOnClickListener(this);

		DownloadButton dButton = (DownloadButton) findViewById(R.id.audioDownload);
		dButton.setOnClickListener(this);
		
		SeekBar seekBar = (SeekBar) findViewById(R.id.music_progress);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The bibleCode in AudioPlayer.paramMap belongs to the loaded audio; null means
				// nothing is loaded, so the drag is ignored.
				String bibleCode = (String) AudioPlayer.paramMap.get("bibleCode");
				if(bibleCode == null) {
					return ;
				}
				AudioPlayer player = AudioPlayer.getInstance();
				// Seeks only when the loaded audio belongs to this view's bible code, compared
				// without case.
				if(AudioView.this.bibleCode.equalsIgnoreCase(bibleCode)) {
					//only playing or paused
					int status = player.playerStatus;
					if(status == AudioPlayer.STATUS_PLAYING
							|| status == AudioPlayer.STATUS_PAUSED) {
						int totalTime = player.mediaPlayer.getDuration();
						if(totalTime > 0 && seekBar.getMax() > 0) {
							// Maps the bar onto the duration: duration 200000, progress 50 and max
							// 100 give 100000; only a positive position is applied.
							int seekPos = ((totalTime * seekBar.getProgress()) / seekBar.getMax());
							if(seekPos > 0) {
								player.mediaPlayer.seekTo(seekPos);
							}
						}
					}
				}
			}
			
			// Left empty; seeking happens only when the drag is released.
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
		});

	}
	
	void initSpeakView() {
		// The TTS buttons only broadcast on "com.jalbeza.audio" with this view's bibleCode; the
		// receiver does the speaking.
		AudioButton playButton = (AudioButton) findViewById(R.id.audioPlay);
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.jalbeza.audio");
				intent.putExtra("status", "onClickSpeakPlay");
				intent.putExtra("bibleCode", AudioView.this.bibleCode);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			}
		});
		// The stop button uses the same broadcast with status "onClickSpeakStop".
		playButton = (AudioButton) findViewById(R.id.audioStop);
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.jalbeza.audio");
				intent.putExtra("status", "onClickSpeakStop");
				intent.putExtra("bibleCode", AudioView.this.bibleCode);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		AudioPlayer player = AudioPlayer.getInstance();
		if(v.getId() == R.id.audioStop) {// stop button
			final AudioButton playButton = (AudioButton) findViewById(R.id.audioPlay);
			// Reset to the play icon before the shared player stops.
			playButton.showPlay();
			player.stop();
		}else if(v.getId() == R.id.audioPlay) {// play or pause
			final AudioButton playButton = (AudioButton) v;
			// Playing pauses, preparing stops, paused resumes or switches chapter, and idle starts
			// fresh.
			int  status = player.playerStatus;
			if(status == AudioPlayer.STATUS_PLAYING) {
				player.pause();
				// The notification gets true after a pause and false after a resume or chapter
				// switch below.
				MediaNotificationManager.getInstance().updatePlayButton(getContext(), true);
				Intent intent = new Intent();
				intent.setAction("com.jalbeza.audio");
				// A pause is also reported to receivers as "onAudioStop".
				intent.putExtra("status", "onAudioStop");
				intent.putExtra("bibleCode", AudioView.this.bibleCode);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			}else if(status == AudioPlayer.STATUS_PREPARE) {
				player.stop();
				Intent intent = new Intent();
				intent.setAction("com.jalbeza.audio");
				intent.putExtra("status", "onAudioStop");
				intent.putExtra("bibleCode", AudioView.this.bibleCode);
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			}else if(status == AudioPlayer.STATUS_PAUSED) {
				Map<String, Object> paramMap = AudioPlayer.paramMap;
				// While paused, paramMap must hold bookId and chapterId, or unboxing throws
				// NullPointerException.
				int bookId = (Integer) paramMap.get("bookId");
				int chapterId = (Integer) paramMap.get("chapterId");
				String bibleCode = (String) paramMap.get("bibleCode");
				//the paused audio is the chapter of this view
				if(bookId == this.bookId && chapterId == this.chapterId
						&& this.bibleCode.equalsIgnoreCase(bibleCode)) {
					player.play(getContext());
					playButton.showPause();
				}else {
					// Switching chapter runs off the UI thread: reset the player, wait 150 ms,
					// then start; any Throwable becomes an "onAudioError" broadcast carrying its
					// message.
					new Thread() {
						public void run() {
							try {
								player.resetMediaPlayer();
								sleep(150);// 0.15 second
								startPlayAudio();
							} catch (Throwable e) {
								player.broadcastEvent("onAudioError", "errorMessage", e.getMessage());
							}
						}
					}.start();
				}
				MediaNotificationManager.getInstance().updatePlayButton(getContext(), false);
			}else if(status == AudioPlayer.STATUS_IDLE) {
				playButton.showPause();
				// Any status other than the four handled leaves the click without effect.
				startPlayAudio();// after stop, must set audioUrl call
			}
		}else if(v.getId() == R.id.audioDownload) {// stop or download
			DownloadButton dButton = (DownloadButton) v;
			// A click while downloading cancels, unless a cancel is already under way, in which
			// case only a toast is shown.
			if(DownloadTask.isDownloading) {
				if(DownloadTask.isCancelling) {
					Toast.makeText(getContext(), "Is cancelling download task.", Toast.LENGTH_SHORT).show();
					return ;
				}
				DownloadTask.cancelTask();
				dButton.reset();
			} else {
				// Otherwise the service does the download from this view's IDs and bible code; the
				// URL and file name are not sent.
				Intent intent = new Intent(getContext().getApplicationContext(), AudioPlayService.class);
				intent.setAction("download");
				intent.putExtra("bookId", bookId);
				intent.putExtra("chapterId", chapterId);
				intent.putExtra("bibleCode", bibleCode);
				getContext().startService(intent);
			}
		}
	}
	
	public void startPlayAudio() {
		AudioPlayer player = AudioPlayer.getInstance();
		Intent intent = new Intent(getContext().getApplicationContext(), AudioPlayService.class);
		intent.setAction("audio");
		intent.putExtra("bookId", bookId);
		intent.putExtra("chapterId", chapterId);
		intent.putExtra("bibleCode", bibleCode);
		//pass the file only when no or another audio is loaded, so the loaded one is not restarted
		if(player.audioUrl == null || player.playerStatus == AudioPlayer.STATUS_IDLE
				|| (!player.audioUrl.equalsIgnoreCase(downloadUrl) && !player.audioUrl.endsWith(fileName))) {
			// Example: with a non-idle player whose audioUrl equals downloadUrl, ignoring case, or
			// ends with fileName, these extras are omitted and only the IDs and code reach the
			// service.
			intent.putExtra("fileName", fileName);
			intent.putExtra("downloadUrl", downloadUrl);
		}
		// The start time is sent on every call, whether or not the file extras were added.
		intent.putExtra("startPlayTime", startPlayTime);
		getContext().startService(intent);
	}
}
