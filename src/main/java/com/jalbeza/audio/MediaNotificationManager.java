/*
 * Builds and posts a custom media notification with previous, play/pause, next and close buttons,
 * a title, duration text and a progress bar. It also hosts a MediaSession that turns headset and
 * media key presses into playback actions. One shared instance keeps the last title, book and
 * chapter, play state and progress in fields, so each rebuild redraws the whole view from them.
 * updateNotification sets the content and always posts, updateProgress reposts only while a
 * notification exists, and destroyNotification cancels it. startForeground promotes a service with
 * the built notification and then starts the media session.
 */
package com.jalbeza.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.R;

public class MediaNotificationManager {
    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static MediaNotificationManager mediaNotificationManager;
    /**
     * Last built notification. It is null before the first build and after destroyNotification,
     * which is how updateProgress, updatePlayButton and startForeground tell whether one is
     * showing.
     */
    private Notification audioNotification;
    /**
     * Replaced by buildMediaSession and released by destroyMediaSession.
     */
    MediaSession mediaSession;
    /**
     * Activity opened by tapping the notification body, set by updateNotification before the first
     * build.
     */
    Class activityClass;
    int progress;
    String duration, title;
    /**
     * True means the play button is visible and pause is hidden.
     */
    boolean isPlay;
    /**
     * Sent to the opened activity as the book_id and chapter_id extras.
     */
    int bookId,chapterId;

    public static MediaNotificationManager getInstance(){
        if(mediaNotificationManager==null){
            mediaNotificationManager=new MediaNotificationManager();

        }
        return mediaNotificationManager;
    }

    /**
     * Records what the notification shows and where a tap leads, then posts a fresh notification,
     * bringing back one that destroyNotification had removed.
     */
    public void updateNotification(Context context, Class activityClass, String title, boolean isPlay, int bookId, int chapterId) {
        this.activityClass=activityClass;
        this.title=title;
        this.bookId=bookId;
        this.chapterId=chapterId;
        buildNotification(context);
    }

    /**
     * When play is true, the play button is shown and pause is hidden. controlAudio passes true
     * right after pausing. Once the user has closed the notification, a pause does not post it
     * again; a resume does.
     */
    public void updatePlayButton(Context context,boolean play) {
        this.isPlay=play;
        // Example: after destroyNotification, play=false (a resume) rebuilds and reposts, while
        // play=true only records the state so the next build shows the play button.
        if (!play || audioNotification != null) buildNotification(context);
    }


    /**
     * progress is drawn on a bar with a maximum of 100, so it is a percentage. For example, 30 s
     * played of 120 s is 25. A notification the user closed is not posted again: it stays closed
     * until the next play builds it through updateNotification.
     */
    public synchronized void updateProgress(Context context, int progress, String duration) {
        this.progress=progress;
        this.duration=duration;
        // Each rebuild recreates the whole RemoteViews, so a progress tick also redraws the title
        // and buttons from the stored fields.
        if (audioNotification != null) buildNotification(context);
    }

    /**
     * Rebuilds the notification from the stored fields and posts it under id 100, replacing any
     * earlier one with that id. With FLAG_UPDATE_CURRENT an existing matching PendingIntent keeps
     * its identity but takes the new extras, so the open intent always carries the current book
     * and chapter.
     */
    private void buildNotification(Context context) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "playing_notification");

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.media_notification);
        Intent openIntent = new Intent(context, activityClass);
        openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // If the activity is already on top it receives the intent in onNewIntent instead of a new
        // instance, and activities above it are finished.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.putExtra("book_id", bookId);
        openIntent.putExtra("chapter_id", chapterId);
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 5, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.notice, openPendingIntent);

        // Broadcasts set only an action and no target component, so they reach whatever receivers
        // are registered for these action strings.
        Intent prevIntent = new Intent();
        prevIntent.setAction("action_previous");
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, 1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_prev, prevPendingIntent);

        int playResId = R.drawable.widget_play;
        remoteViews.setImageViewResource(R.id.widget_play, playResId);
        Intent playPauseIntent = new Intent();
        playPauseIntent.setAction("action_play");
        // Play and pause share one PendingIntent sending action_play; which of the two views is
        // visible depends only on isPlay.
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context, 6, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_play, pausePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_pause, pausePendingIntent);

        remoteViews.setTextViewText(R.id.widget_title, title);
        if (isPlay) {
            remoteViews.setViewVisibility(R.id.widget_pause, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_play, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_pause, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_play, View.GONE);
        }

        Intent nextIntent = new Intent();
        nextIntent.setAction("action_next");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_next, nextPendingIntent);

        Intent closeIntent = new Intent();
        closeIntent.setAction("action_close");
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(context, 4, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_close, closePendingIntent);

        remoteViews.setTextViewText(R.id.widget_duration, duration);
        // Maximum 100 and not indeterminate, so progress is drawn as a percentage.
        remoteViews.setProgressBar(R.id.widget_progressBar, 100, progress, false);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O. Creating a channel whose id already exists
        // keeps its first sound and vibration settings, so repeating this on every build changes
        // nothing after the first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int mImportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("1", "BibleChannel", mImportance);
            mChannel.setSound(null,null);
            mChannel.enableVibration(false);
            // A one-entry pattern with a zero delay requests no vibration.
            mChannel.setVibrationPattern(new long[]{0});
            mNotificationManager.createNotificationChannel(mChannel);
            mBuilder.setChannelId("1");
        }

        // The timestamp is refreshed on every rebuild; auto-cancel is off, so tapping does not
        // dismiss it.
        mBuilder.setWhen(System.currentTimeMillis()).setAutoCancel(false).setSound(null).setVibrate(new long[]{0});
        audioNotification = mBuilder.build();
        // The custom view is set directly on the built Notification for both the collapsed and the
        // expanded layout.
        audioNotification.contentView = remoteViews;
        audioNotification.bigContentView = remoteViews;
        // An ongoing notification cannot be swiped away by the user.
        audioNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        audioNotification.icon = R.drawable.ic_launcher;
        // The same id 100 is used by startForeground and by cancel in destroyNotification, so all
        // three act on one notification.
        mNotificationManager.notify(100, audioNotification);
    }

    /**
     * After this, updateProgress and pausing updatePlayButton calls stop reposting, and
     * startForeground does nothing until updateNotification builds again.
     */
    public synchronized void destroyNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(100);
        audioNotification=null;
    }

    /**
     * MediaSession exists only from Lollipop; releasing it stops media button events from reaching
     * controlAudio.
     */
    public void destroyMediaSession(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaSession != null) {
                mediaSession.release();
                mediaSession=null;
            }
        }
    }

    /**
     * Works only after a notification has been built. The shown notification, id 100, becomes the
     * foreground one, and only then is the media session built, so media keys are handled from
     * that point.
     */
    public void startForeground(Service context) {
        if (audioNotification!= null) {
            context.startForeground(100, audioNotification);
            buildMediaSession(context);
        }
    }

    /**
     * Any earlier session is released first, so only one callback receives the buttons.
     */
    public void buildMediaSession(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaSession!=null)
                mediaSession.release();
            final Context appContext = context.getApplicationContext();
            // Uses the application context, which outlives the service passed to startForeground.
            mediaSession = new MediaSession(context.getApplicationContext(), "jalbeza");
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    String intentAction = mediaButtonIntent.getAction();
                    // Only ACTION_MEDIA_BUTTON intents carry a KeyEvent; others go straight to the
                    // default handling.
                    if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                        KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        controlAudio(appContext,event);
                    }
                    // After controlAudio has acted on the key, the intent is still passed to the
                    // default handling.
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }
            });

            // Declares that this session takes media buttons and transport controls.
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS| MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // Advertises the supported actions with state STOPPED, unknown position and speed 0;
            // this class sets no other playback state.
            PlaybackState state = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_STOP
                            | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_PLAY_PAUSE
                    )
                    .setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0)
                    .build();

            mediaSession.setPlaybackState(state);

            // Only an active session is eligible to receive media button events.
            mediaSession.setActive(true);
        }

    }

    /**
     * Turns a key release into an action. The headset hook toggles AudioPlayer directly and
     * reports through a local broadcast, while next and previous send the same global broadcasts
     * as the notification buttons.
     */
    void controlAudio(Context context,KeyEvent event){
        // Reacting on ACTION_UP only makes one key press act once, since each press delivers both
        // a down and an up event.
        if(event.getKeyCode()== KeyEvent.KEYCODE_HEADSETHOOK&&event.getAction()== KeyEvent.ACTION_UP){
            AudioPlayer audioPlayer=AudioPlayer.getInstance();
            Intent broadcastIntent=new Intent();
            broadcastIntent.setAction("com.jalbeza.audio");
            // Example: while playing, the hook pauses, sends status onAudioStop and shows the play
            // button; while paused, it plays, sends onAudioStartPlay and shows pause.
            if(audioPlayer.isPlaying()){
                audioPlayer.pause();
                broadcastIntent.putExtra("status","onAudioStop");
                updatePlayButton(context, true);
            }else {
                audioPlayer.play(context);
                broadcastIntent.putExtra("status","onAudioStartPlay");
                updatePlayButton(context, false);
            }
            // Read from AudioPlayer.paramMap and cast to String, so it is null when no bibleCode
            // is stored.
            String bibleCode=(String) AudioPlayer.paramMap.get("bibleCode");
            broadcastIntent.putExtra("bibleCode", bibleCode);
            // LocalBroadcastManager delivers only inside this app process, unlike the
            // context.sendBroadcast used for next and previous.
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }else if(event.getKeyCode()== KeyEvent.KEYCODE_MEDIA_NEXT&&event.getAction()== KeyEvent.ACTION_UP){
            Intent intent = new Intent();
            intent.setAction("action_next");
            // Same action string as the notification's next button, so both take the same path.
            context.sendBroadcast(intent);
        }else if(event.getKeyCode()== KeyEvent.KEYCODE_MEDIA_PREVIOUS&&event.getAction()== KeyEvent.ACTION_UP){

            Intent intent = new Intent();
            intent.setAction("action_previous");
            context.sendBroadcast(intent);
        }

    }
}
