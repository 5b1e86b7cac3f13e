/*
 * Tests reading on the main page: paging through chapters and across books with menu taps, swipes
 * and notification-style intents, opening a chapter from the drawer's catalog, and page settings
 * taking effect on return from the settings screen. The helpers do what Robolectric does not do by
 * itself. They drain the main looper around menu taps, step the drawer's slide by hand, tap
 * expandable list rows by adapter position, and feed drag events straight to the page. The three
 * title constants are compared with the toolbar title for the books their names give.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalbeza.audio.AudioView;
import com.jalbeza.setting.FontColorSettingActivity;
import com.jalbeza.util.NestedScrollWebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    /**
     * The toolbar title is one of these strings followed by a space and the chapter number, e.g.
     * GENESIS + " 2".
     */
    static final String GENESIS = "\u05d1\u05bc\u05b0\u05e8\u05b5\u05d0\u05e9\u05c1\u05b4\u05d9\u05ea";
    static final String EXODUS = "\u05e9\u05c1\u05b0\u05de\u05d5\u05b9\u05ea";
    static final String NEHEMIAH = "\u05e0\u05b0\u05d7\u05b6\u05de\u05b0\u05d9\u05b8\u05d4";

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapMenu(Activity activity, int id) {
        // Drains the looper before the tap, so the tap acts on the state left by earlier steps,
        // and again after it, so the tap's posted effects are visible.
        idle();
        ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static String title(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolBar)).getTitle().toString();
    }

    /** The drawer slides in frame by frame; Robolectric draws no frames, so each one's scroll step is run here. */
    static void settle(DrawerLayout drawer) {
        // Sixty steps of 16 ms cover 960 ms of frames; computeScroll advances the drawer's slide
        // once for each step.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        idle();
    }

    static View row(ExpandableListView list, int position) {
        // getChildAt counts only the rows on screen, so the adapter position is shifted by the
        // first visible position: position 2 with the first visible row at 0 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void tap(ExpandableListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        // Half a second of looper time lets the delayed work that follows the click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A one-finger vertical drag; returns its last move. Robolectric's WebView does not claim the touch as a real one does, so the events go to onTouchEvent. */
    static MotionEvent drag(View page, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // All events share the down time t, and the middle move lies halfway, so a drag from 300
        // to 290 passes through 295.
        page.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        page.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        MotionEvent move = MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, toY, 0);
        page.onTouchEvent(move);
        page.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, toY, 0));
        idle();
        // The last move is returned so that the caller can check whether the event itself was
        // changed.
        return move;
    }

    /** The intent the playback notification opens. */
    static Intent chapterIntent(Activity activity, int bookId, int chapterId) {
        Intent intent = new Intent(activity, MainNewActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // SINGLE_TOP with CLEAR_TOP lets the running main screen receive this intent through
        // onNewIntent instead of a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("book_id", bookId);
        intent.putExtra("chapter_id", chapterId);
        return intent;
    }

    @Test
    public void pagesThroughChaptersAndBooksUpToBothEnds() throws Exception {
        MainNewActivity activity = (MainNewActivity) MainNewActivityTest.launch();
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        // On the first chapter of the first book, going back only shows a toast and keeps the
        // title.
        tapMenu(activity, R.id.navigation_previous);
        assertTrue(ShadowToast.showedToast("No Previous Chapter!"));
        assertEquals(GENESIS + " 1", title(activity));

        activity.getVerseManager().onSwipeRight();
        // The title changes later, so the test polls for up to 5000 ms instead of asserting at
        // once.
        MainNewActivityTest.waitFor(5000, () -> title(activity).equals(GENESIS + " 2"));
        assertTrue(MainNewActivityTest.pageText(activity).contains("And the heaven and the earth were finished"));

        // Jumps to book 1, chapter 50, as the notification would, so that the next step crosses
        // into book 2.
        activity.onNewIntent(chapterIntent(activity, 1, 50));
        assertEquals(GENESIS + " 50", title(activity));
        tapMenu(activity, R.id.navigation_next);
        assertEquals(EXODUS + " 1", title(activity));
        assertEquals("Exodus", toolbar.getSubtitle().toString());
        AudioView hebrewAudio = activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_TANAKH");
        // The Hebrew audio panel follows the page to book 2, chapter 1.
        assertEquals(2, hebrewAudio.bookId);
        assertEquals(1, hebrewAudio.chapterId);

        // Swiping left from the first chapter of book 2 crosses back to chapter 50 of book 1, and
        // the audio panel follows.
        activity.getVerseManager().onSwipeLeft();
        MainNewActivityTest.waitFor(5000, () -> title(activity).equals(GENESIS + " 50"));
        assertEquals(50, hebrewAudio.chapterId);

        activity.onNewIntent(chapterIntent(activity, 39, 13));
        tapMenu(activity, R.id.navigation_next);
        // Book 39, chapter 13 has no next chapter, so the step is refused with a toast and the
        // page stays where it is.
        assertTrue(ShadowToast.showedToast("No Next Chapter!"));
        assertEquals(NEHEMIAH + " 13", title(activity));
        assertTrue(MainNewActivityTest.pageText(activity).contains("Remember me, O my God, for good."));

        // A fresh launch opens at the chapter read last, so the position outlives the screen.
        assertEquals(NEHEMIAH + " 13", title(MainNewActivityTest.launch()));
    }

    @Test
    public void drawerChapterGridOpensTheChapter() throws Exception {
        MainNewActivity activity = (MainNewActivity) MainNewActivityTest.launch();
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        ExpandableListView catalog = activity.findViewById(R.id.menu_list);
        // The title is shown by a TextView child of the toolbar; clicking the child whose text
        // matches the title opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(title(activity))) {
                child.performClick();
            }
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("5", ((TextView) row(catalog, 0).findViewById(R.id.online_count)).getText().toString());

        tap(catalog, 0);
        tap(catalog, 1);
        // After the two taps the list holds nine rows, written as 3 + 5 + 1; tapping row 1 again
        // drops to eight, so that tap toggles one extra row.
        assertEquals(3 + 5 + 1, catalog.getCount());
        tap(catalog, 1);
        assertEquals(3 + 5, catalog.getCount());
        tap(catalog, 1);
        // The extra row at position 2 holds a grid, and the second button of its first child is
        // chapter 2.
        Button chapterTwo = (Button) ((ViewGroup) ((ViewGroup) row(catalog, 2)).getChildAt(0)).getChildAt(1);
        assertEquals("2", chapterTwo.getText().toString());
        chapterTwo.performClick();
        // Choosing a chapter closes the drawer, whose slide must again be stepped by hand to
        // finish.
        settle(drawer);

        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(GENESIS + " 2", title(activity));
        assertTrue(MainNewActivityTest.pageText(activity).contains("And the heaven and the earth were finished"));
    }

    @Test
    public void pageSettingsApplyToThePageOnReturn() throws Exception {
        MainNewActivity activity = (MainNewActivity) MainNewActivityTest.launch();
        NestedScrollWebView page = activity.findViewById(R.id.verse_web_view);
        View appBar = (View) activity.findViewById(R.id.toolBar).getParent();
        // The app bar shifts the page during the drag; the shift goes to the page's own copy, not the given event.
        assertEquals(290, drag(page, 300, 290).getY(), 0);
        // Dragging up by 10 moved the app bar above the top of the screen; its top is kept to
        // compare with after the settings change.
        int toolbarTop = appBar.getTop();
        assertTrue(toolbarTop < 0);

        tapMenu(activity, R.id.menu_background);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity settings = Robolectric.buildActivity(FontColorSettingActivity.class, started.intent).setup().get();
        ((RadioButton) settings.findViewById(R.id.background3)).performClick();
        ((SeekBar) settings.findViewById(R.id.sb_font_size)).setProgress(40);
        ((CheckBox) settings.findViewById(R.id.toobar_scroll)).performClick();
        settings.finish();
        // The settings screen returns RESULT_CANCELED with no data, yet the page applies the new
        // settings below, so the page does not take them from the result data.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();

        // Seek bar progress 40 gives a default font size of 50.
        assertEquals(50, page.getSettings().getDefaultFontSize());
        assertEquals(R.drawable.background3, shadowOf(((BitmapDrawable) page.getBackground()).getBitmap()).getCreatedFromResId());
        drag(page, 300, 290);
        // With the toolbar-scroll box toggled, the same drag no longer moves the app bar, so its
        // top stays where the first drag left it.
        assertEquals(toolbarTop, appBar.getTop());
    }
}
