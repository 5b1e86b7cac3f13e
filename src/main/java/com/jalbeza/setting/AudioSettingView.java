/*
 * Builds the audio control panel with controls for playback speed, sleep timer, repeat, a verse
 * picker and a hide button. Choices are saved in the BIBLE preferences and applied to the shared
 * AudioPlayer instance. The verse picker instead sends a local broadcast on the com.jalbeza.audio
 * action. Minute choices of the sleep timer count down here on a java.util.Timer, while chapter
 * choices are only written to the sleep_timer preference. The owner must set maxVerseId before the
 * verse button is pressed, because the picker is sized from it when it opens.
 */
package com.jalbeza.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.bible.R;
import com.jalbeza.util.Util;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class AudioSettingView extends LinearLayout {

    private Timer sleepTimer;
    private Activity mainActivity;
    /**
     * Labels shown in the speed menu and saved as they are under audio_speed_key. Index 1, 1X, is
     * the fallback for an unknown saved value.
     */
    public final String[] audioSpeedArray = new String[]{"0.75X", "1X", "1.25X", "1.5X", "2X"};
    final String[] sleepLabelArray = new String[]{"Off", "1 Chapter", "2 Chapters", "5 minutes", "10 minutes", "15 minutes", "30 minutes", "1 hour"};
    /**
     * Parallel to sleepLabelArray: 0 is off, negative values count chapters and positive values
     * are minutes. Positions 0 to 2 are saved under sleep_timer; positions 3 and up call
     * startTimer.
     */
    final Integer[] sleepArray = new Integer[]{0, -1, -2, 5, 10, 15, 30, 60};
    /**
     * Number of verses the picker offers; it is read when the verse button is clicked.
     */
    public int maxVerseId;

    public AudioSettingView(final Activity context, final View containerAudioView, AttributeSet attrs) {

        super(context, attrs);

        this.mainActivity = context;

        // Inflated into this view before the init calls, because they look up their buttons inside
        // it.
        LayoutInflater.from(this.getContext()).inflate(
                R.layout.audio_speed_pitch, this, true);

        initAudioSpeed(context, this);
        initSleepTimer(context, this);

        ImageButton hideBtn = (ImageButton) this.findViewById(R.id.btn_hide);
        hideBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the panel hands control back to the floating audio button, which viewHide
                // makes visible.
                containerAudioView.setVisibility(View.GONE);
                AudioSettingView.this.viewHide(context);
            }
        });

        ImageButton verseBtn = (ImageButton) this.findViewById(R.id.btn_verse);
        verseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buildVerseView(v, maxVerseId);
            }
        });

        final ImageButton repeatBtn = (ImageButton) this.findViewById(R.id.btn_repeat);

        SharedPreferences prefs = context.getSharedPreferences("BIBLE",
                Context.MODE_PRIVATE);

        Resources bibleResource = this.getResources();

        // The starting icon and the player's repeatMode come from the saved preference. A click
        // flips repeatMode between 0 and 1 and saves the new state.
        boolean repeat = prefs.getBoolean("audio_repeat", false);
        AudioPlayer.getInstance().repeatMode = repeat ? 1 : 0;
        if (repeat) {
            repeatBtn.setBackground(bibleResource
                    .getDrawable(R.drawable.repeat_1));
        } else {
            repeatBtn.setBackground(bibleResource
                    .getDrawable(R.drawable.repeat));
        }

        repeatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = context.getSharedPreferences("BIBLE",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEdit = prefs.edit();
                AudioPlayer player = AudioPlayer.getInstance();
                boolean repeat = false;

                if (player.repeatMode == 0) {
                    repeatBtn.setBackground(AudioSettingView.this
                            .getResources().getDrawable(R.drawable.repeat_1));
                    player.repeatMode = 1;
                    repeat = true;
                } else {
                    repeatBtn.setBackground(AudioSettingView.this
                            .getResources().getDrawable(R.drawable.repeat));
                    player.repeatMode = 0;
                }

                prefEdit.putBoolean("audio_repeat", repeat);
                prefEdit.commit();
            }
        });
    }

    void buildVerseView(View v, int maxVerse) {

        final Context context = v.getContext();
        TableLayout verseTable = new TableLayout(context);

        // Each verse button is 65dp wide and 0.6 of that tall.
        int lblWidth = (int) Util.convertDp2Px(context, 65);

        int columnSize = 4;
        final PopupWindow popup = new PopupWindow(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // The row count is maxVerse divided by 4, rounded up. For example, 10 verses give 3 rows,
        // and the last row holds verses 9 and 10 before the break. With 0 verses no row is built
        // and the popup is empty.
        int rowSize = maxVerse % columnSize == 0 ? maxVerse / columnSize
                : maxVerse / columnSize + 1;
        for (int i = 0; i < rowSize; i++) {
            TableRow row = new TableRow(context);
            row.setLayoutParams(new TableRow.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            for (int j = 0; j < columnSize; j++) {
                // Verse numbers run from 1 across the grid, so the second row's second button is
                // verse 6.
                final int verseId = i * columnSize + j + 1;
                if (i * columnSize + j >= maxVerse)
                    break;
                Button btn = new Button(context);
                TableRow.LayoutParams lp = new TableRow.LayoutParams(lblWidth,
                        (int) (lblWidth * 0.6));
                btn.setLayoutParams(lp);
                btn.setText("" + verseId);
                btn.setPadding(10, 10, 10, 10);
                row.addView(btn);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker closes before the broadcast. The version code is read from
                        // preferences at click time, so it follows the current first version.
                        popup.dismiss();
                        SharedPreferences prefs = AudioSettingView.this
                                .getContext().getSharedPreferences("BIBLE",
                                        android.content.Context.MODE_PRIVATE);
                        String bibleCode = prefs.getString("first_bible_code",
                                null);
                        Intent intent = new Intent();
                        intent.setAction("com.jalbeza.audio");
                        intent.putExtra("status", "onScrollToVerse");
                        intent.putExtra("bibleCode", bibleCode);
                        intent.putExtra("verseId", verseId);
                        LocalBroadcastManager
                                .getInstance(view.getContext())
                                .sendBroadcast(intent);

                    }

                });
            }

            verseTable.addView(row);

        }
        popup.setContentView(verseTable);
        int popupBgColor = ContextCompat.getColor(context, android.R.color.holo_green_light);
        popup.setBackgroundDrawable(new ColorDrawable(popupBgColor));
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Measured with UNSPECIFIED specs so its natural size is known before it is shown, because
        // the placement below needs it.
        verseTable.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int lblViewWidth = verseTable.getMeasuredWidth();
        int lblViewHeight = verseTable.getMeasuredHeight();
        // Centres the popup over the pressed button with its bottom at the button's top. For
        // example, a button at x 200 that is 100 wide, with a 300-wide table, gives x 100.
        int locX = location[0] + v.getWidth() / 2 - lblViewWidth / 2;
        int locY = location[1] - lblViewHeight;
        popup.setAnimationStyle(R.style.AnimationPreview);
        popup.showAtLocation(v, Gravity.NO_GRAVITY,
                locX, locY);

    }

    void initAudioSpeed(final android.content.Context context, View audioView) {


        final SharedPreferences prefs = context.getSharedPreferences("BIBLE",
                android.content.Context.MODE_PRIVATE);
        // A missing or unknown saved value falls back to 1X in the button text below.
        final String audioSpeed = prefs.getString("audio_speed_key", "1X");
        final ListPopupWindow speedPopup = new ListPopupWindow(context);

        final int speedIndex = Arrays.asList(audioSpeedArray)
                .indexOf(audioSpeed);

        final Button btn = (Button) audioView.findViewById(R.id.btn_speed);


        btn.setText(speedIndex < 0 ? audioSpeedArray[1] : audioSpeedArray[speedIndex]);


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, audioSpeedArray);
        speedPopup.setAdapter(adapter);
        speedPopup.setHeight(LayoutParams.WRAP_CONTENT);
        speedPopup.setWidth(Util.dip2px(context, 100));
        speedPopup.setAnchorView(btn);
        speedPopup.setModal(true);

        speedPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                btn.setText(audioSpeedArray[position]);

                SharedPreferences prefs = context.getSharedPreferences("BIBLE",
                        android.content.Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("audio_speed_key", audioSpeedArray[position]);
                // commit writes synchronously, so the value is stored before updateAudioSpeed is
                // called.
                editor.commit();

                speedPopup.dismiss();
                updateAudioSpeed(context);
            }

        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speedPopup.show();
            }
        });

    }

    /**
     * Fills the timer menu. Each pick first cancels a running countdown.
     */
    void initSleepTimer(final android.content.Context context, View audioView) {

        final Button btn = (Button) audioView.findViewById(R.id.btn_sleep_timer);

        final ListPopupWindow pop = new ListPopupWindow(context);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, sleepLabelArray);
        pop.setAdapter(adapter);
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        pop.setAnchorView(btn);
        pop.setModal(true);

        pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (sleepTimer != null) {
                    sleepTimer.cancel();
                    sleepTimer.purge();
                    sleepTimer = null;
                }

                // Picking Off shows the plain Timer label. Other picks show their own label until
                // the countdown text replaces it.
                btn.setText(position == 0 ? "Timer" : sleepLabelArray[position]);
                pop.dismiss();
                // Minute choices clear the saved chapter count and count down here. Off and the
                // chapter choices save 0, -1 or -2 and start no timer.
                if (position > 2) {
                    SharedPreferences prefs = context.getSharedPreferences(
                            "BIBLE",
                            android.content.Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("sleep_timer");
                    editor.commit();
                    startTimer(context, sleepArray[position], btn);
                } else {
                    SharedPreferences prefs = context.getSharedPreferences(
                            "BIBLE",
                            android.content.Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("sleep_timer", sleepArray[position]);
                    editor.commit();
                }

            }

        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                pop.show();
            }
        });

    }

    /**
     * Runs on the Timer thread when the countdown ends. It pauses the player if it is playing and
     * sends a stop action to SpeakPlayService if that reports speaking.
     */
    void sleepTimerFinished() {
        AudioPlayer player = AudioPlayer.getInstance();
        if (player.isPlaying()) {
            player.pause();
        }
        if (SpeakPlayService.isSpeaking) {
            Intent speakIntent = new Intent(mainActivity,
                    SpeakPlayService.class);
            speakIntent.setAction("stop");
            mainActivity.startService(speakIntent);
        }

    }

    void startTimer(Context context, int minutes, final Button btnTimer) {
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer.purge();
        }

        sleepTimer = new Timer();
        // The task ends its own timer: by then the field may hold a newer one, or null.
        final Timer timer = sleepTimer;

        // Counts seconds. Each tick subtracts one before formatting, so 5 minutes starts at 300
        // and the first tick shows 04:59. The tick after 00:00 drops below zero and ends the
        // timer, about 301 seconds after start.
        countDown = minutes * 60;
        TimerTask task = new TimerTask() {
            public void run() {
                countDown--;
                String text;
                if (countDown < 0) {
                    timer.cancel();
                    timer.purge();
                    if (sleepTimer == timer) sleepTimer = null;
                    sleepTimerFinished();
                    text = "Timer";
                } else {
                    // With the longest choice, 60 minutes, the first value shown is 3599, which
                    // reads 59:59, so the hour form appears only for longer counts.
                    int hour = countDown / 3600;
                    int min = (countDown - hour * 3600) / 60;
                    int sec = countDown % 60;
                    DecimalFormat df = new DecimalFormat("00");
                    if (hour > 0) {
                        text = df.format(hour) + ":" + df.format(min) + ":"
                                + df.format(sec);
                    } else {
                        text = df.format(min) + ":" + df.format(sec);
                    }
                }
                final String label = text;
                // The task runs on the Timer's thread, so the button text is set on the UI thread.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnTimer.setText(label);
                    }
                });
            }
        };
        // The first tick comes after 50 ms, then one follows every second.
        sleepTimer.schedule(task, 50, 1000);

    }

    /**
     * Applies the speed only while the player is playing; otherwise the player is left unchanged.
     */
    void updateAudioSpeed(Context context) {
        AudioPlayer player = AudioPlayer.getInstance();
        if (player.isPlaying()) {
            player.setAudioSpeed(context, player.mediaPlayer);
        }
    }

    /**
     * Seconds left in the current countdown, shared by startTimer and its task.
     */
    private int countDown;

    /**
     * Makes the activity's floating audio button visible, so the activity layout must contain
     * fab_audio_view.
     */
    void viewHide(Activity context) {
        View audioBtn = context
                .findViewById(R.id.fab_audio_view);

        audioBtn.setVisibility(VISIBLE);
    }
}
