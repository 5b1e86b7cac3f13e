package com.jalbeza.bible;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.util.Util;

import java.util.Locale;
import java.util.Map;

public class BroadcastManager extends BroadcastReceiver{
    /**
     * Used for view lookups, preferences, toasts, starting services and posting work to the UI
     * thread.
     */
    private MainNewActivity mainActivity;
    /**
     * Receives chapter selection, scrolling, next-item navigation and audio positions, and
     * supplies the verse text to speak.
     */
    private VerseManager verseManager;
    public BroadcastManager(MainNewActivity mainActivity, VerseManager verseManager) {
        this.mainActivity = mainActivity;
        this.verseManager = verseManager;
    }

    /**
     * Posts to the UI thread, so it is safe to call from any thread. The call pairs used here are
     * (false, true) on start, (false, false) once playback begins, and (true, false) on pause,
     * completion and error.
     */
    void audioButtonShow(final boolean showPlay, final boolean showSpin){
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioPlayer.getInstance();
                    // The bible code comes from the playing parameters, not from an intent, so
                    // only the view of the bible being played changes.
                    String bibleCode = (String) AudioPlayer.paramMap.get("bibleCode");
                    // find correct audio view
                    LinearLayout audioLayout = mainActivity.findViewById(R.id.audioLayout);
                    AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);
                    // If no view carries that bible's tag, the button is left as it is.
                    if(audioView != null){
                        AudioButton audioButton = audioView.findViewById(R.id.audioPlay);
                        if(showPlay){
                            audioButton.showPlay();
                        }else{
                            audioButton.showPause();
                        }
                        if(showSpin){
                            audioButton.startSpin();
                        }else{
                            audioButton.stopSpin();
                        }

                    }
                } catch (Throwable e) {
                    // Any Throwable is logged, including a NullPointerException when audioLayout
                    // is not in the current layout.
                    Log.e("jalbeza", "audioButtonShow:" + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Resets the button to play with no spin, then asks the ads module to show an interstitial by
     * naming its class and method.
     */
    public void onAudioCompletion(Context context, Intent intent){
        audioButtonShow(true, false);
        // show interstitial
        Util.invokeStaticMethod("showInterstitial", "com.jalbeza.adsmodule.AdFragment", new Class[]{Activity.class, Boolean.class} ,new Object[]{mainActivity, false});

        // judge whether is in repeat keep current song, otherwise call goNext()
        boolean audioRepeat = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getBoolean("audio_repeat", false);
        // Moves on only when the verse web view is present and repeat is off. Because
        // "audio_repeat" defaults to false, goNext() also runs when the preference was never
        // saved.
        if(mainActivity.findViewById(R.id.verse_web_view) != null && !audioRepeat){
            verseManager.goNext();
        }
    }

    public void onAudioError(Context context, Intent intent){
        // Read before posting, so the runnable captures a final local instead of the intent.
        final String errorMessage = intent.getStringExtra("errorMessage");
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // audioButtonShow posts its own runnable, so the toast runs first in this block
                // and the button changes on a later pass.
                audioButtonShow(true, false);
                Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onAudioPause(Context context, Intent intent){
        audioButtonShow(true, false);
    }

    public void onAudioProgress(Context context, Intent intent){
        // updateAudioProgress reads and changes views, so it is posted to the UI thread.
        // Exceptions are logged and dropped so a failed tick does not escape the runnable.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateAudioProgress();
                } catch (Exception e) {
                    Log.e("jalbeza", "Audio progress:" + e.getMessage(), e);
                }
            }
        });
    }

    public void onAudioStart(Context context, Intent intent){
        try {
            // Both indexes are set to -1 before the new playback reports any progress to
            // verseManager.
            verseManager.lastAudioIndex = -1;
            verseManager.lastAudioSecondIndex = -1;
            // start, show spin
            audioButtonShow(false, true);
        } catch (Throwable e) {
            Log.e("jalbeza", "onAudioStart error:" + e.getMessage(), e);
        }
    }

    public void onAudioStartPlay(Context context, Intent intent){
        // start play, show pause
        audioButtonShow(false, false);
    }

    public void onAudioStop(Context context, Intent intent){
        // Unlike audioButtonShow, the view is chosen by the intent's bible code. onClickSpeakPlay
        // sends the code of the bible that was playing, so the other view's button changes. Spin
        // is not changed here.
        final String bibleCode = intent.getStringExtra("bibleCode");
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // find correct audio view
                    LinearLayout audioLayout = mainActivity.findViewById(R.id.audioLayout);
                    AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);
                    if(audioView != null){
                        AudioButton audioButton = audioView.findViewById(R.id.audioPlay);
                        audioButton.showPlay();
                    }
                } catch (Throwable e) {
                    Log.e("jalbeza", "onAudioStop:" + e.getMessage(), e);
                }
            }
        });
    }

    public void onBufferProgress(Context context, Intent intent){
        // update buffering progress
        Map<String, Object> paramMap = AudioPlayer.paramMap;
        // These unboxing casts throw if paramMap lacks the key. That exception is caught and shown
        // by onReceive, because this handler does not catch it.
        int currentBookId = (int) paramMap.get("bookId");
        int currentChapterId = (int) paramMap.get("chapterId");
        String bibleCode = (String) paramMap.get("bibleCode");
        // The percent defaults to 0 when the extra is missing and is passed on unscaled.
        int percent = intent.getIntExtra("percent", 0);
        LinearLayout audioLayout = mainActivity.findViewById(R.id.audioLayout);
        AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);
        if(audioView != null) {
            // should be the same chapter and bible
            if (currentBookId != audioView.bookId || currentChapterId != audioView.chapterId) {
                return;
            }
            SeekBar seek = audioView.findViewById(R.id.music_progress);
            seek.setSecondaryProgress(percent);
        }
    }

    void onClickPaidVersion(Context context, Intent intent) {
        mainActivity.clickAdFree();
    }

    void onClickSpeakPlay(Context context, Intent intent) {
        // The view is not null-checked, so a missing view throws a NullPointerException, which
        // onReceive catches and reports.
        String bibleCode = intent.getStringExtra("bibleCode");
        // find correct audio view
        LinearLayout audioLayout = mainActivity.findViewById(R.id.audioLayout);
        AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);
        AudioButton audioButton = audioView.findViewById(R.id.audioPlay);
        // Works as a toggle: while speech is running it stops, and otherwise any audio playback
        // pauses and speech starts.
        if(SpeakPlayService.isSpeaking){
            // stop speak
            Intent stopIntent = new Intent(mainActivity, SpeakPlayService.class);
            stopIntent.setAction("stop");
            mainActivity.startService(stopIntent);

            // Steps back one verse but never below 0: 3 becomes 2, and 0 stays 0.
            if(verseManager.selectedIndex > 0) {
                verseManager.selectedIndex--;
            }
            audioButton.showPlay();
        }else{
            // pause player
            AudioPlayer player = AudioPlayer.getInstance();
            // Preparing counts as active too, so a track that is still loading is paused before
            // speech begins.
            if(player.isPlaying() || player.playerStatus == AudioPlayer.STATUS_PREPARE){
                player.pause();
                // notify audio stop
                String playingBibleCode = (String) AudioPlayer.paramMap.get("bibleCode");
                Intent stopBroadcast = new Intent();
                stopBroadcast.setAction("com.jalbeza.audio");
                stopBroadcast.putExtra("status", "onAudioStop");
                stopBroadcast.putExtra("bibleCode", playingBibleCode);
                // Sent locally so onAudioStop resets the play button of the bible whose audio was
                // paused, which may differ from the one now speaking.
                LocalBroadcastManager.getInstance(context).sendBroadcast(stopBroadcast);
            }
            audioButton.showPause();
            // start speak
            speakVerse(context, bibleCode);
        }
    }

    /**
     * Stops speech and shows play. Unlike the speaking branch of onClickSpeakPlay, it does not
     * change selectedIndex.
     */
    void onClickSpeakStop(Context context, Intent intent) {
        Intent stopIntent = new Intent(mainActivity, SpeakPlayService.class);
        stopIntent.setAction("stop");
        mainActivity.startService(stopIntent);

        // find correct audio view
        LinearLayout audioLayout = mainActivity.findViewById(R.id.audioLayout);
        AudioView audioView = audioLayout.findViewWithTag("audio_view_" + intent.getStringExtra("bibleCode"));
        AudioButton audioButton = audioView.findViewById(R.id.audioPlay);
        audioButton.showPlay();
    }

    /**
     * download state, show download button spincircle progress bar
     */
    public void onDownloadStatus(Context context, Intent intent){
        // The payload is an Object array. res[0] is the status code, and res[1] is an Integer
        // percent for DOWNLOAD_PROGRESS and a Throwable for DOWNLOAD_ERROR.
        Object[] res = (Object[])intent.getSerializableExtra("param");
        // A missing or non-Integer first element makes this cast throw, and onReceive catches that
        // exception.
        int status = (int)res[0];
        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 0);
        String bibleCode = intent.getStringExtra("bibleCode");
        // get audio view
        LinearLayout layout = mainActivity.findViewById(R.id.audioLayout);
        AudioView audioView = layout.findViewWithTag("audio_view_" + bibleCode);
        // Download events for a bible with no view on screen are dropped.
        if(audioView == null){
            return;
        }
        // get audio download button
        DownloadButton audioDownload = audioView.findViewById(R.id.audioDownload);
        if(audioDownload == null){
            return;
        }
        Toast toast;
        // Only start and progress break out to startSpin() below. Start always reaches it, and
        // progress reaches it only when it belongs to another chapter. Every other case returns
        // first.
        switch(status){
            case DownloadTask.DOWNLOAD_START:
                if(bookId == audioView.bookId && chapterId == audioView.chapterId){
                    audioDownload.startDownload();
                }
                break;
            case DownloadTask.DOWNLOAD_PROGRESS:
                if(bookId == audioView.bookId && chapterId == audioView.chapterId){
                    int percent = (int)res[1];
                    audioDownload.setDownloadProgress(percent);
                    return;
                }
                break;
            case DownloadTask.DOWNLOAD_ERROR:
                Throwable error = (Throwable) res[1];
                String errorMessage = "Download Error:"+error.getMessage();
                Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_SHORT).show();
                // Resets the button whatever chapter failed, unlike start, progress and success,
                // which check the chapter first.
                audioDownload.reset();
                return;
            case DownloadTask.DOWNLOAD_SUCCESS:
                if(bookId == audioView.bookId && chapterId == audioView.chapterId){
                    audioDownload.setDownloadSuccess();
                }
                // The toast names the downloaded chapter even when the view shows another one. For
                // example, book 1 chapter 3 gives the book's name from bookNameMap followed by "3
                // download success!".
                String completeStr = mainActivity.bookNameMap.get(bookId) +" "+ chapterId + " download success!";
                toast = Toast.makeText(mainActivity, completeStr, Toast.LENGTH_SHORT);
                toast.show();
                return;
            case DownloadTask.DOWNLOAD_FILE_EXIST:
                audioDownload.stopSpin();
                toast = Toast.makeText(mainActivity, "This chapter audio has been downloaded.", Toast.LENGTH_SHORT);
                toast.show();
                return;
            case DownloadTask.DOWNLOAD_FINISH:
                audioDownload.stopSpin();
                // The batch toast appears only once DownloadTask.downloadIndex is zero or below. A
                // finish at a higher index just stops the spin.
                if(DownloadTask.downloadIndex <= 0){
                    toast = Toast.makeText(mainActivity, "Batch download complete!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                return;
            default:
                return;
        }
        audioDownload.startSpin();
    }

    void onError(Context context, Intent intent){
        // display error message
        final String errorMessage = intent.getStringExtra("errorMessage");
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent broadcastIntent) {
        // Any action other than "note" falls through to the reflective dispatch below.
        if(broadcastIntent.getAction().equals("note")){
            verseManager.afterSaveNote(broadcastIntent);
        }else{
            String status = broadcastIntent.getStringExtra("status");
            // A handler is reached only if its parameter types are exactly (Context, Intent), as
            // every handler in this class declares.
            Class[] paramClass = new Class[]{Context.class, Intent.class};
            try {
                Util.invokeDeclaredMethod(this, status, paramClass, new Object[]{context, broadcastIntent});
            } catch (Exception e) {
                Log.e("jalbeza", status+":"+e.getMessage(), e);
                // A failure shows the status, the exception class and its message, which makes an
                // unmatched status name visible on screen.
                Toast.makeText(mainActivity, "Error:"+status+" "+e.getClass().getName()+":"+e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    void onScrollToVerse(Context context, Intent intent){
        int verseId = intent.getIntExtra("verseId", 0);
        // A missing "verseId" reads as 0 and is ignored, so only positive ids scroll.
        if(verseId > 0) {
            String bibleCode = intent.getStringExtra("bibleCode");
            verseManager.scrollToVerse(bibleCode, verseId);
        }
    }

    void onSelectChapter(Context context, Intent intent){
        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 0);
        // If either id is 0, both are replaced. For example, bookId 5 with no chapterId gives
        // VerseManager's last bookId and chapterId when both are non-zero, and otherwise book 1,
        // chapter 1.
        if(bookId == 0 || chapterId == 0) {
            // no selected chapter, fall back to last selected
            if (verseManager.bookId != 0 && verseManager.chapterId != 0) {
                bookId = verseManager.bookId;
                chapterId = verseManager.chapterId;
            } else {
                // select first book and chapter
                bookId = 1;
                chapterId = 1;
            }
        }
        DrawerLayout drawer = mainActivity.findViewById(R.id.drawer);
        // close drawer at gravity START
        drawer.closeDrawer(GravityCompat.START);

        verseManager.selectChapter(bookId, chapterId);
    }

    public void onSpeakVerseFinished(Context context, Intent intent){
        String bibleCode = intent.getStringExtra("bibleCode");
        // Speaks again with the same bible code, so speech continues verse after verse until it is
        // stopped.
        speakVerse(context, bibleCode);
    }

    void updateAudioProgress(){
        // Runs on the UI thread through onAudioProgress.
        AudioPlayer player = AudioPlayer.getInstance();
        // Progress is drawn only while the player is playing. In any other state the view keeps
        // whatever it last showed.
        if(player.playerStatus != AudioPlayer.STATUS_PLAYING) {
            return;
        }
        Map<String, Object> paramMap = AudioPlayer.paramMap;
        int currentBookId = (int) paramMap.get("bookId");
        int currentChapterId = (int) paramMap.get("chapterId");
        String bibleCode = (String) paramMap.get("bibleCode");
        // find correct audio view
        LinearLayout audioLayout = mainActivity.findViewById(R.id.audioLayout);
        AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);
        if(audioView == null){
            return;
        }
        // toggle play button
        AudioButton audioPlayButton = audioView.findViewById(R.id.audioPlay);
        // Shows pause on every tick, which also corrects a button still showing play while audio
        // runs.
        audioPlayButton.showPause();
        // find audio progress bar
        SeekBar seek = audioView.findViewById(R.id.music_progress);
        TextView musicDuration = audioView.findViewById(R.id.music_duration);
        String currentTime = "";
        // The view shows a different chapter from the one playing, so its bar goes to 0 and its
        // time text is cleared.
        if (currentBookId != audioView.bookId || currentChapterId != audioView.chapterId) {
            // another chapter is playing, reset progress
            if (!seek.isPressed() && seek.getMax() > 0) {
                seek.setProgress(0);
            }
            musicDuration.setText(currentTime);
        } else {
            // update progress bar
            if (!seek.isPressed() && seek.getMax() > 0) {
                int currentPosition = player.mediaPlayer.getCurrentPosition();
                int duration = player.mediaPlayer.getDuration();
                // The multiplication comes first so integer division keeps precision. With max
                // 100, position 30000 ms and duration 120000 ms, this gives 100 * 30000 / 120000 =
                // 25.
                seek.setProgress(seek.getMax() * currentPosition / duration);
                int durationMinutes = duration / (1000 * 60) % 60;
                int durationSeconds = duration / 1000 % 60;
                // Minutes and seconds are not zero-padded and hours are dropped by the % 60.
                // Position 30000 ms with duration 125000 ms gives "0:30/2:5".
                currentTime = currentPosition / (1000 * 60) % 60 + ":" + currentPosition / 1000 % 60;
                currentTime += "/" + durationMinutes + ":" + durationSeconds;
                musicDuration.setText(currentTime);
            }
        }
        // The position goes to verseManager even while the seek bar is pressed, because only the
        // drawing above checks isPressed.
        if (currentBookId == audioView.bookId && currentChapterId == audioView.chapterId) {
            // pass current audio position to verse manager
            int currentPosition = player.mediaPlayer.getCurrentPosition();
            verseManager.processAudioProgress(currentPosition, bibleCode);
        }
    }

    public void speakVerse(Context context, String bibleCode){
        // verseManager chooses which verse text is spoken for the given bible.
        String verse = verseManager.getCurrentSpeakVerse(context, bibleCode);
        // The locale comes from AudioUtil.getTTSLocale through reflection. A null result leaves
        // locale null, and the null is still put into the intent.
        Object localeObj = Util.invokeStaticMethod("getTTSLocale", AudioUtil.class, new Class[]{Context.class, String.class}, new Object[]{context, bibleCode});
        Locale locale = null;
        if(localeObj != null){
            locale = (Locale) localeObj;
        }
        // start speak verse
        Intent intent = new Intent(context, SpeakPlayService.class);
        intent.setAction("speak");
        intent.putExtra("verse", verse);
        intent.putExtra("bibleCode", bibleCode);
        // Every request uses the same utterance id.
        intent.putExtra("utteranceId", "com.jalbeza.audio");
        intent.putExtra("locale", locale);
        // Each call starts the service with the "speak" action. Stopping is done with a separate
        // "stop" action, as in onClickSpeakPlay and onClickSpeakStop.
        context.startService(intent);
    }
}
