/*
 * Tests chapter audio on the TANAKH panel: play, pause, seek, speed, offline fallback, verse-timed
 * scrolling, notification buttons, media keys, phone calls, repeat and sleep timers. setUp clears
 * AudioPlayer's static params and nulls the player and notification-manager singletons, then
 * registers durations for the two chapter streams with ShadowMediaPlayer. The app starts
 * AudioPlayService by intent, and runService pulls those intents from the shadow application and
 * feeds them to one ServiceController, so each play action has to be followed by runService. Time
 * moves only when the main looper is idled, while waitFor also sleeps in real time for work on
 * other threads.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.bible.data.BibleVersion;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayService;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.MediaNotificationManager;
import com.jalbeza.setting.BibleConfig;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** Chapter audio of the TANAKH panel: Genesis 1 lasts 40 s here, Genesis 2 30 s. */
@RunWith(RobolectricTestRunner.class)
public class ChapterAudioTest {
    /**
     * Title prefix the toolbar and notification show for a chapter of the first book; the tests
     * append the chapter number.
     */
    static final String GEN = "\u05d1\u05bc\u05b0\u05e8\u05b5\u05d0\u05e9\u05c1\u05b4\u05d9\u05ea ";
    final Application app = RuntimeEnvironment.getApplication();
    Activity activity;
    /**
     * The TANAKH AudioView, found by its tag inside the audio layout once the panel has been
     * opened.
     */
    AudioView panel;
    /**
     * Created from the first audio intent and reused for the later ones.
     */
    ServiceController<AudioPlayService> service;

    @Before
    public void setUp() {
        // Static state outlives a single test in the same JVM, so no params, player or
        // notification manager are carried over from an earlier test.
        AudioPlayer.paramMap.clear();
        ReflectionHelpers.setStaticField(AudioPlayer.class, "globalPlayer", null);
        ReflectionHelpers.setStaticField(MediaNotificationManager.class, "mediaNotificationManager", null);
        // Each chapter gets a duration (40 s and 30 s) and a 500 ms preparation delay. That delay
        // is why the steps that start playback idle for 600 ms.
        media("http://media.example/bible/hebrew/t0101.mp3", 40000);
        media("http://media.example/bible/hebrew/t0102.mp3", 30000);
    }

    @After
    public void tearDown() {
        // Leaves the shared player stopped for the next test.
        AudioPlayer.getInstance().stop();
    }

    static void media(String source, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 500));
    }

    void launch() throws Exception {
        activity = MainNewActivityTest.launch();
        // The floating audio button opens the audio layout that holds the panels.
        activity.findViewById(R.id.fab_audio_view).performClick();
        panel = activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_TANAKH");
    }

    /** Runs the service intents the app started, in the one service instance the system keeps. */
    void runService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Started intents with any other action are drained and dropped.
            if (!"audio".equals(intent.getAction())) continue;
            // withIntent reuses the existing controller, so a later intent reaches the same
            // service instance instead of creating a second one.
            service = service == null ? Robolectric.buildService(AudioPlayService.class, intent).create()
                    : service.withIntent(intent);
            service.startCommand(0, 1);
        }
        // 600 ms covers the 500 ms preparation delay, so playback has begun by the time runService
        // returns.
        idle(600);
    }

    void play() {
        panel.findViewById(R.id.audioPlay).performClick();
        runService();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    int position() {
        // Reads the position straight from the player's MediaPlayer, not from the panel's labels.
        return AudioPlayer.getInstance().mediaPlayer.getCurrentPosition();
    }

    String lastJs() {
        return shadowOf((WebView) activity.findViewById(R.id.verse_web_view)).getLastLoadedUrl();
    }

    View setting(int id) {
        return activity.findViewById(R.id.audioLayout).findViewWithTag("AudioSettingView").findViewById(id);
    }

    /**
     * Opens the setting's popup list and taps the item at that position; for example, item 3 of
     * the speed list is 1.5X.
     */
    void choose(int buttonId, int position) {
        setting(buttonId).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(position);
    }

    View notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 100 is the media notification. Its RemoteViews is inflated into a real view
        // so its buttons can be clicked, and null means nothing is posted.
        return shadowOf(nm).getNotification(100) == null ? null : shadowOf(nm).getNotification(100).contentView.apply(app, null);
    }

    @Test
    public void playPauseSeekStopFromPanel() throws Exception {
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audioLayout).getVisibility());
        AudioPlayer player = AudioPlayer.getInstance();
        play();
        assertTrue(player.isPlaying());
        assertEquals("Pause", text(panel, R.id.audioPlay));
        // After 16 s of looper time the label reads 0:16/0:40, and the seek bar shows position
        // times 100 over 40000, for example 16000 × 100 / 40000 = 40.
        idle(16000);
        SeekBar seek = panel.findViewById(R.id.music_progress);
        MainNewActivityTest.waitFor(5000, () -> "0:16/0:40".equals(text(panel, R.id.music_duration)));
        assertEquals(position() * 100 / 40000, seek.getProgress());

        panel.findViewById(R.id.audioPlay).performClick();
        idle(0);
        assertTrue(player.isPaused());
        assertEquals("Play", text(panel, R.id.audioPlay));
        panel.findViewById(R.id.audioPlay).performClick();
        assertTrue(player.isPlaying());
        assertNull(panel.findViewById(R.id.audioPlay).getAnimation());
        assertEquals(View.VISIBLE, notification().findViewById(R.id.widget_pause).getVisibility());
        seek.setProgress(75);
        // The seek takes effect when tracking stops, not on setProgress. 75 % of 40 s is 30000 ms,
        // checked within 100 ms.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle(0);
        assertEquals(30000, position(), 100);

        choose(R.id.btn_speed, 3);
        // The chosen speed is saved in the BIBLE preferences and shown on the button.
        assertEquals("1.5X", app.getSharedPreferences("BIBLE", 0).getString("audio_speed_key", null));
        assertEquals("1.5X", ((TextView) setting(R.id.btn_speed)).getText().toString());

        panel.findViewById(R.id.audioStop).performClick();
        idle(0);
        assertEquals(AudioPlayer.STATUS_IDLE, player.playerStatus);
        assertEquals("Play", text(panel, R.id.audioPlay));

        // offline: the stream is refused, a downloaded file still plays
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        play();
        assertTrue(ShadowToast.showedToast("Network not connected! Please check your network."));
        assertFalse(player.isPlaying());
        assertEquals("Play", text(panel, R.id.audioPlay));
        // An empty file named for this chapter and version in the files directory is played in
        // place of the stream, once it has its own 40 s media info.
        File file = new File(app.getFilesDir(), "bible_1_1_tanakh.mp3");
        assertTrue(file.createNewFile());
        media(file.getPath(), 40000);
        play();
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player.mediaPlayer).getDataSource());

        // Hiding the settings closes the audio layout and brings the floating button back.
        setting(R.id.btn_hide).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.audioLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_audio_view).getVisibility());
    }

    @Test
    public void pageFollowsTheVerseTimings() throws Exception {
        launch();
        VerseManager verses = ((MainNewActivity) activity).getVerseManager();
        // the page's play action on row 6, Genesis 1:3 in Hebrew (15.5-19.5 s)
        verses.selectRow(6);
        verses.clickPlay("6");
        runService();
        // Row 6's verse starts at 15.5 s, so playback begins there; the assert allows up to 1 s
        // past that start.
        assertTrue(position() >= 15500 && position() < 16500);
        MainNewActivityTest.waitFor(5000, () -> "javascript:scrollToRow(6)".equals(lastJs()));
        // Four seconds later playback has passed 19.5 s into the next verse, whose first row is 9,
        // three rows per verse after row 6.
        idle(4000);
        MainNewActivityTest.waitFor(5000, () -> "javascript:scrollToRow(9)".equals(lastJs()));

        // 1:5 while playing: the loaded chapter moves to 27 s; a later pause and resume stays put
        verses.selectRow(12);
        verses.clickPlay("12");
        runService();
        MainNewActivityTest.waitFor(5000, () -> "javascript:scrollToRow(12)".equals(lastJs()));
        panel.findViewById(R.id.audioPlay).performClick();
        int paused = position();
        assertTrue(paused >= 27500);
        panel.findViewById(R.id.audioPlay).performClick();
        idle(0);
        // Resume continues from the paused point instead of jumping back to the verse start.
        assertTrue(position() >= paused);

        setting(R.id.btn_verse).performClick();
        ViewGroup table = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        // The verse popup is a table of two rows, and the second row begins with 5.
        assertEquals(2, table.getChildCount());
        assertEquals("5", ((TextView) ((ViewGroup) table.getChildAt(1)).getChildAt(0)).getText().toString());
        ((ViewGroup) table.getChildAt(0)).getChildAt(1).performClick();
        idle(0);
        // Tapping the first row's second cell jumps to verse 2, whose first page row is 3.
        assertEquals("javascript:scrollToRow(3)", lastJs());

        // a version with two audio entries, neither with the stored flag's code, has no timings
        BibleVersion tanakh = AudioLink.bibleMap.get("TANAKH");
        JSONArray audio = tanakh.getAudioFiles();
        tanakh.setAudioFiles(new JSONArray("[{\"code\":\"a\"},{\"code\":\"b\"}]"));
        assertNull(AudioLink.getAudioTimeMap(app, "TANAKH", "drama", 1, 1));
        // and with that flag saved, the chapter opens with a speech panel
        app.getSharedPreferences("BIBLE", 0).edit().putString("audio_type_TANAKH", "drama").commit();
        verses.selectChapter(1, 2);
        assertEquals(BibleConfig.AUDIO_TYPE_TTS, ((AudioView) activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_TANAKH")).getAudioType());
        // Restores the audio list, because the BibleVersion held in the static AudioLink.bibleMap
        // is shared by later tests.
        tanakh.setAudioFiles(audio);
    }

    @Test
    public void notificationButtonsMediaKeysAndCalls() throws Exception {
        launch();
        AudioPlayer player = AudioPlayer.getInstance();
        play();
        assertEquals(GEN + "1", text(notification(), R.id.widget_title));
        // Waits until the notification's progress text has picked up the 40 s duration.
        MainNewActivityTest.waitFor(5000, () -> text(notification(), R.id.widget_duration).endsWith("/0:40"));

        notification().findViewById(R.id.widget_pause).performClick();
        idle(0);
        assertTrue(player.isPaused());
        assertEquals("Play", text(panel, R.id.audioPlay));
        assertEquals(View.VISIBLE, notification().findViewById(R.id.widget_play).getVisibility());
        notification().findViewById(R.id.widget_play).performClick();
        idle(0);
        assertTrue(player.isPlaying());
        assertEquals("Pause", text(panel, R.id.audioPlay));

        notification().findViewById(R.id.widget_next).performClick();
        idle(600);
        // Next moves the shared params to chapter 2 and starts it, after the 600 ms covering
        // preparation.
        assertEquals(2, AudioPlayer.paramMap.get("chapterId"));
        assertTrue(player.isPlaying());
        assertEquals(GEN + "2", text(notification(), R.id.widget_title));
        notification().findViewById(R.id.widget_prev).performClick();
        idle(600);
        assertEquals(1, AudioPlayer.paramMap.get("chapterId"));
        // previous pressed while chapter 2 is still preparing: chapter 1 loads and plays
        shadowOf(player.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device does
        // With no idle between the two clicks, previous arrives while chapter 2 is still inside
        // its 500 ms preparation.
        notification().findViewById(R.id.widget_next).performClick();
        notification().findViewById(R.id.widget_prev).performClick();
        idle(600);
        assertTrue(player.isPlaying());
        // The player ends up on the chapter 1 stream, not on chapter 2.
        assertEquals(DataSource.toDataSource("http://media.example/bible/hebrew/t0101.mp3"), shadowOf(player.mediaPlayer).getDataSource());

        // keys reach the media session as the system sends them: a down and an up per press
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        idle(600);
        assertEquals(2, AudioPlayer.paramMap.get("chapterId"));
        assertTrue(player.isPlaying());
        // The headset hook toggles: the first press pauses and the second resumes.
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(player.isPaused());
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(player.isPlaying());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback, and the idle call state resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        assertTrue(player.isPaused());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(0);
        assertTrue(player.isPlaying());

        // closed while Genesis 1 plays: the progress timer posts it no more, nor does a pause; Play shows it again
        notification().findViewById(R.id.widget_prev).performClick();
        idle(600);
        notification().findViewById(R.id.widget_close).performClick();
        idle(0);
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // A real-time sleep, not looper time, gives the progress timer a chance to tick, so the
        // test can show it no longer reposts the notification.
        Thread.sleep(1500);
        idle(0);
        assertTrue(player.isPlaying());
        assertNull(notification());
        panel.findViewById(R.id.audioPlay).performClick();
        assertTrue(player.isPaused());
        assertNull(notification());
        panel.findViewById(R.id.audioPlay).performClick();
        assertTrue(player.isPlaying());
        // Play posts the notification again, showing the pause button.
        assertEquals(View.VISIBLE, notification().findViewById(R.id.widget_pause).getVisibility());
    }

    /**
     * Reaches the session's callback binder by reflection and sends the key as a media-button
     * intent, once as ACTION_DOWN and once as ACTION_UP. The caller package, ids and sequence
     * number are fixed values, and no result receiver is passed.
     */
    void mediaKey(int keyCode) throws Exception {
        Object session = ReflectionHelpers.getField(MediaNotificationManager.getInstance(), "mediaSession");
        ISessionCallback callback = ReflectionHelpers.getField(session, "mCbStub");
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            callback.onMediaButton("android", 0, 0, intent, 0, null);
        }
        idle(0);
    }

    @Test
    public void chapterEndRepeatAndSleepTimers() throws Exception {
        // Repeat is stored before launch, so the panel reads it as it starts.
        app.getSharedPreferences("BIBLE", 0).edit().putBoolean("audio_repeat", true).commit();
        launch();
        AudioPlayer player = AudioPlayer.getInstance();
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        play();

        // by minutes: the button counts down, and the end pauses playback
        choose(R.id.btn_sleep_timer, 3);
        View timer = setting(R.id.btn_sleep_timer);
        // Item 3 is a five-minute timer, so within its first seconds the countdown reads 04:5x.
        MainNewActivityTest.waitFor(5000, () -> ((TextView) timer).getText().toString().matches("04:5\\d"));
        ReflectionHelpers.setField(timer.getParent(), "countDown", 0); // skips the rest of the 5 minutes
        MainNewActivityTest.waitFor(5000, () -> "Timer".equals(((TextView) timer).getText().toString()));
        // When the countdown ends, playback is paused, not stopped.
        assertTrue(player.isPaused());
        panel.findViewById(R.id.audioPlay).performClick();

        // repeat was on at start: the chapter plays again and the page stays
        idle(40000);
        idle(600);
        assertEquals(1, AudioPlayer.paramMap.get("chapterId"));
        // With repeat on, chapter 1 starts again from near zero and the toolbar title stays on it.
        assertTrue(player.isPlaying() && position() < 5000);
        assertEquals(GEN + "1", toolbar.getTitle().toString());

        setting(R.id.btn_repeat).performClick();
        // Tapping repeat turns it off and saves false.
        assertFalse(app.getSharedPreferences("BIBLE", 0).getBoolean("audio_repeat", true));
        idle(40000);
        idle(600);
        // With repeat off, the end of chapter 1 moves playback and the toolbar on to chapter 2.
        assertEquals(2, AudioPlayer.paramMap.get("chapterId"));
        assertTrue(player.isPlaying());
        assertEquals(GEN + "2", toolbar.getTitle().toString());

        // by chapters: "1 Chapter" stops when the playing chapter ends
        choose(R.id.btn_sleep_timer, 1);
        // Item 1, the one-chapter timer, stops the player when chapter 2 ends after its 30 s,
        // leaving the params on chapter 2.
        idle(30000);
        idle(600);
        assertEquals(AudioPlayer.STATUS_IDLE, player.playerStatus);
        assertEquals(2, AudioPlayer.paramMap.get("chapterId"));
    }
}
