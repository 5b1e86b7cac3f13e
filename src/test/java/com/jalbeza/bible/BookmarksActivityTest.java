/*
 * Tests the bookmark flow end to end: verses are marked through the main screen's VerseManager,
 * the bookmark list is opened from the menu, one row is deleted by a swipe and another opened by a
 * tap, and the main page is checked after each step. The main activity comes from
 * MainNewActivityTest.launch. The bookmarks activity is built from the intent the menu started, so
 * its result has to be passed back to the main activity by hand with receiveResult. Both static
 * helpers need the row's view holder to be bound, because findViewHolderForAdapterPosition returns
 * null for rows that are not laid out.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {

    /**
     * Reads the bookmark text of the row at that adapter position.
     */
    static String item(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.bookmark_text_view)).getText().toString();
    }

    /** Drags a row of the list toward the start, as a finger does, and lets the swipe finish. */
    static void swipeToStart(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The touch lands on the row's vertical middle, 10 px inside the list's right edge, so the
        // whole gesture stays on this row.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each one a tenth of the list width further left. With a 1000 px
        // list the finger passes x-100, x-200 and so on up to x-1000, so the row travels the full
        // width in 100 ms.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x - list.getWidth(), y, 0));
        // Two seconds of main-looper time let the swipe animation and the adapter removal finish
        // before the caller counts rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void bookmarksAreAddedListedOpenedAndDeleted() throws Exception {
        MainNewActivity main = (MainNewActivity) MainNewActivityTest.launch();
        VerseManager verses = main.getVerseManager();
        // Rows of Genesis 1: Hebrew, English, French for each verse.
        verses.clickBookmark("1", "true");
        // After this second call on row 1, that row is unmarked: the list later has no Genesis 1:1
        // entry, and the English verse 1 row carries no bookmark class.
        verses.clickBookmark("1", "false");
        verses.clickBookmark("7", "true");
        verses.selectChapter(39, 13);
        verses.clickBookmark("5", "true");
        verses.reloadVerse();
        // After reloadVerse, the French row of verse 30 carries the bookmark class, which shows
        // the click in book 39, chapter 13 was stored.
        assertTrue(MainNewActivityTest.page(main).contains("<p class='bookmark sync third' bc='JPS_FRENCH'><span>30</span>"));

        shadowOf(main).clickMenuItem(R.id.menu_bookmark);
        // The menu starts BookmarksActivity for a result. Its intent is used both to build that
        // activity and, later, to route the activity's result back to main.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, started.intent).setup().get();
        // Reset again after the second activity starts, for the same reason given in
        // MainNewActivityTest.launch.
        Thread.setDefaultUncaughtExceptionHandler(null);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = bookmarks.findViewById(R.id.bookmark_recyclerview);
        // There are three entries, and the Tips one was never added by this test.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(item(list, 0).startsWith("N\u00e9h\u00e9mie 13:30\n"));
        assertTrue(item(list, 1).startsWith("Genesis 1:3\n\nAnd God said: 'Let there be light.'"));
        assertTrue(item(list, 2).startsWith("Tips 1:1\n"));

        // Swiping the first row deletes the Nehemiah bookmark, so Genesis 1:3 moves up to position
        // 0.
        swipeToStart(list, 0);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(item(list, 0).startsWith("Genesis 1:3\n"));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(bookmarks.isFinishing());
        WebView page = main.findViewById(R.id.verse_web_view);
        // Completes the main WebView's pending page load before the result is handed over.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        // Robolectric does not deliver activity results by itself, so the finished list's result
        // code and intent are passed to main here.
        shadowOf(main).receiveResult(started.intent, shadowOf(bookmarks).getResultCode(), shadowOf(bookmarks).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainNewActivityTest.page(main).contains("<p class='bookmark sync second' bc='JPS_ENGLISH'><span>3</span>"));
        assertTrue(!MainNewActivityTest.page(main).contains("<p class='bookmark sync second' bc='JPS_ENGLISH'><span>1</span>"));
        // Row 7 is the English row of verse 3, the bookmark that was tapped, so the page scrolls
        // to it.
        assertEquals("javascript:scrollToRow(7)", shadowOf(page).getLastLoadedUrl());

        // The deleted bookmark is gone from note.db, so Nehemiah 13:30 is no longer marked.
        verses.selectChapter(39, 13);
        assertTrue(!MainNewActivityTest.page(main).contains("class='bookmark"));
    }
}
